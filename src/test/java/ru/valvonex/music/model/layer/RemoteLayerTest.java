/*
 * Checks the remote layer against the test server by sending model messages through the Presenter
 * and awaiting the replies by code: main page loading, registration followed by login, a refused
 * password and an email registered twice.
 */
package ru.valvonex.music.model.layer;

import android.os.Message;

import com.hippoapp.asyncmvp.core.Presenter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.valvonex.framework.model.UserController;
import ru.valvonex.framework.model.value.User;
import ru.valvonex.framework.utils.LoginPasswordContainer;
import ru.valvonex.music.ServerTestCase;
import ru.valvonex.music.model.MainPageInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RemoteLayerTest extends ServerTestCase {

    @Test
    public void mainPageInfoComesFromTheServer() throws Exception {
        Presenter.getInst().sendModelMessage(2100);
        MainPageInfo info = (MainPageInfo) awaitView(2101).obj;
        assertFalse(info.promos.isEmpty());
        assertNotNull(info.promos.get(0).getImage1024());
        assertFalse(info.chart.isEmpty());
        assertFalse(info.novelty.isEmpty());
        // The test server's main page must give promos with a 1024 image, chart and novelty items,
        // 17 genres and a chart poster on the server's base URL.
        assertEquals(17, info.genres.size());
        assertTrue(info.getChartPoster().startsWith(server.baseUrl()));
    }

    @Test
    public void registrationThenLogin() throws Exception {
        Presenter.getInst().sendModelMessage(2010,
                LoginPasswordContainer.createForRegister("fan@mail.ru", "secret", true));
        awaitView(2011);
        User registered = UserController.getInstance().getCurrentUser();
        assertEquals("fan@mail.ru", registered.email);

        // Clearing the user means that a current user after 6206 can only have come from the
        // login.
        UserController.getInstance().setCurrentUser(null);
        Presenter.getInst().sendModelMessage(6208, LoginPasswordContainer.createLoginPassword("fan@mail.ru", "secret"));
        // Before the login result arrives, reply 10000 carries a RemoteWorkStatus with isLogining
        // set.
        assertTrue(((ru.valvonex.framework.utils.RemoteWorkStatus) awaitView(10000).obj).isLogining);
        awaitView(6206);
        User user = UserController.getInstance().getCurrentUser();
        // The same id and session show that the login returned the registered account.
        assertEquals(registered.id, user.id);
        assertEquals(registered.session, user.session);
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        Presenter.getInst().sendModelMessage(2010,
                LoginPasswordContainer.createForRegister("other@mail.ru", "secret", false));
        awaitView(2011);
        UserController.getInstance().setCurrentUser(null);
        Presenter.getInst().sendModelMessage(6208, LoginPasswordContainer.createLoginPassword("other@mail.ru", "wrong"));
        // 6207 arrives in place of 6206, and no user is set.
        awaitView(6207);
        assertNull(UserController.getInstance().getCurrentUser());
    }

    @Test
    public void takenEmailIsReported() throws Exception {
        Presenter.getInst().sendModelMessage(2010, LoginPasswordContainer.createForRegister("twice@mail.ru", "secret", false));
        awaitView(2011);
        Presenter.getInst().sendModelMessage(2010, LoginPasswordContainer.createForRegister("twice@mail.ru", "secret", false));
        // A second registration of the same email gets 2012, which must carry an obj.
        Message message = awaitView(2012);
        assertNotNull(message.obj);
    }
}
