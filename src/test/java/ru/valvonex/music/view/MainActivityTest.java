package ru.valvonex.music.view;

import android.os.Looper;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.TimeUnit;

import ru.valvonex.music.R;
import ru.valvonex.music.ServerTestCase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends ServerTestCase {

    @Test
    public void startShowsMainScreenWithBothMenus() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
        assertEquals(MainActivity.FRAGMENT_MAIN, currentScreen(activity));
        assertTrue(((ViewGroup) activity.findViewById(R.id.main_menu)).getChildCount() > 0);
        assertTrue(((ViewGroup) activity.findViewById(R.id.context_menu)).getChildCount() > 0);
        awaitView(2101);
    }
}
