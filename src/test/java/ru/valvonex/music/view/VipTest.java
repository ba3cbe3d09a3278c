/*
 * Robolectric tests drive MainActivity and the video player against the test server to check the
 * subscription screen, the purchase flow and the features that need a subscription; most gates are
 * checked by the BuyFvodDialog they open and its message. Each test builds its own state through
 * helpers: logIn registers a fresh user and adds channels over HTTP, setFvod writes the device's
 * subscription window on the server, and clickRow and clickChannel tap list rows by their visible
 * text. After each click the main looper is idled by hand so that posted work runs before the
 * asserts. The player and service fields are set only by startPlayer and are torn down in
 * resetSubscription, together with the FvodController singleton's data.
 */
package ru.valvonex.music.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.IabHelper;
import com.hippoapp.asyncmvp.core.PreferencesManager;
import com.hippoapp.asyncmvp.core.Presenter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import ru.valvonex.framework.model.UserController;
import ru.valvonex.framework.utils.BaseUtils;
import ru.valvonex.framework.utils.LoginPasswordContainer;
import ru.valvonex.music.R;
import ru.valvonex.music.ServerTestCase;
import ru.valvonex.music.billing.BillingHelper;
import ru.valvonex.music.media.IviMusicService;
import ru.valvonex.music.media.IviVideoPlayerActivity;
import ru.valvonex.music.model.FvodController;
import ru.valvonex.music.model.download.IviDownloadManager;
import ru.valvonex.music.model.value.UserChannel;
import ru.valvonex.music.view.dialogs.BuyFvodDialog;
import ru.valvonex.music.view.widget.ProgressBarVIP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The VIP subscription: its screen, buying (the billing stand-in answers unpaid) and the paid gates.
 */
@RunWith(RobolectricTestRunner.class)
public class VipTest extends ServerTestCase {

    /**
     * The long literal makes every product with DAY long arithmetic: 30 * DAY is 2,592,000,000 ms,
     * which would overflow an int.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    /**
     * Session token of the user registered by logIn, used to add and list that user's channels; it
     * stays null in tests that never log in.
     */
    private String session;
    /**
     * Set only by startPlayer; teardown tests this field alone and then also destroys service, so
     * the two must be set together.
     */
    private ActivityController<IviVideoPlayerActivity> player;
    private ServiceController<IviMusicService> service;

    /**
     * Runs after every test, pass or fail, so no subscription or player survives into the next
     * test.
     */
    @After
    public void resetSubscription() {
        // FvodController is a process-wide singleton, so without this a paid state loaded in one
        // test would make the next test's unpaid gates open.
        FvodController.getInstance().setFvodData(null);
        // The player and its service leave the message bus, which outlives the test.
        if (player != null) {
            // Takes the activity back through its lifecycle in reverse order before the service it
            // was bound to is destroyed.
            player.pause().stop().destroy();
            service.destroy();
        }
    }

    /**
     * Checks the same screen twice, once with no subscription on the server and once with one.
     */
    @Test
    public void vipScreenShowsProductsWhenUnpaidAndEndDateWhenPaid() throws Exception {
        MainActivity activity = start();
        openVip(activity);
        awaitView(2176);
        assertEquals(MainActivity.FRAGMENT_VIP, currentScreen(activity));
        assertEquals("VIP-подписка не оформлена", text(activity, R.id.vip_state));
        ViewGroup products = (ViewGroup) activity.findViewById(R.id.products);
        assertEquals(2, products.getChildCount());
        // The character class accepts a dot or a comma because the decimal separator of the
        // formatted price depends on the locale.
        assertTrue(((TextView) products.getChildAt(0)).getText().toString().matches("Музыка без рекламы на месяц — 99[.,]00 руб."));
        assertTrue(((TextView) products.getChildAt(1)).getText().toString().startsWith("Музыка без рекламы на год — 899"));
        assertEquals(View.GONE, activity.findViewById(R.id.vip_progress_bar).getVisibility());

        // The server gives this device a subscription: 30 days, 10 of them left.
        setFvod(20, 10);
        // Leaving and reopening the screen is what makes it read the subscription that setFvod
        // just put on the server.
        activity.onBackPressed();
        openVip(activity);
        awaitView(2176);
        assertTrue(FvodController.getInstance().isFvodActive());
        long to = FvodController.getInstance().getFvodOptions().to;
        // The expected text uses the platform's locale date format on the end time the controller
        // loaded, so no date is written into the test.
        assertEquals("VIP-подписка действует до " + android.text.format.DateFormat.getDateFormat(activity).format(new Date(to)),
                text(activity, R.id.vip_state));
        ProgressBarVIP bar = (ProgressBarVIP) activity.findViewById(R.id.vip_progress_bar);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // The bar shows the share that is left: 10 of 30 days is 33.3%; the tolerance of 1 absorbs
        // the milliseconds between setFvod and the load.
        assertEquals(33f, bar.getProgress(), 1f);
        assertTrue(text(activity, R.id.vip_time_left).contains("10"));
        // A paid user is offered no products.
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.products)).getChildCount());
    }

    /**
     * logIn(0) gives a registered user with no channels, so no channel gate is involved.
     */
    @Test
    public void buyingGoesToBillingWhichAnswersUnpaid() throws Exception {
        logIn(0);
        MainActivity activity = start();
        openVip(activity);
        awaitView(2176);
        ((ViewGroup) activity.findViewById(R.id.products)).getChildAt(0).performClick();
        idle();
        // The billing helper answers the purchase synchronously with a failure, so the toast is
        // already there after one idle.
        assertEquals("Покупка не состоялась", ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.FRAGMENT_VIP, currentScreen(activity));

        // A buy dialog (here the chart's download) says so itself and stays open.
        clickRow(activity, R.id.main_menu, "Хит-парад");
        awaitView(2111);
        activity.findViewById(R.id.button_download_channel).performClick();
        BuyFvodDialog dialog = buyDialog(activity, R.string.message_download_not_available);
        ((ViewGroup) dialog.findViewById(R.id.products)).getChildAt(1).performClick();
        idle();
        assertTrue(dialog.isShowing());
        assertEquals("Покупка не состоялась", ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        assertEquals(MainActivity.FRAGMENT_CHART, currentScreen(activity));
        // Null means the failed purchase started neither a billing screen nor any other activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(FvodController.getInstance().isFvodActive());
    }

    /**
     * logIn(22) creates 22 server channels, and one more is added locally as downloaded, so three
     * channels lie past the limit.
     */
    @Test
    public void everyGateHoldsWhenUnpaid() throws Exception {
        logIn(22);
        IviDownloadManager.getInstance().addLocalChannelIfNotExist(77, "downloaded", "");
        MainActivity activity = start();
        awaitView(2116);

        // Channels past 20 (22 on the server, one downloaded): the two oldest and the downloaded
        // one are faded in the channel menu and offer the subscription; the rest open.
        for (String locked : new String[] {"channel 0", "channel 1", "downloaded"}) {
            clickRow(activity, R.id.context_menu, locked);
            // Each dialog is dismissed before the next tap, so the isShowing check in buyDialog
            // passes only if that tap opened a new dialog.
            buyDialog(activity, R.string.message_playlist_not_available).dismiss();
        }
        assertEquals(MainActivity.FRAGMENT_MAIN, currentScreen(activity));
        clickRow(activity, R.id.context_menu, "channel 2");
        assertEquals(MainActivity.FRAGMENT_USER_CHANNEL, currentScreen(activity));

        // The profile (the main menu's first row) locks the same ones.
        viewMessages.clear();
        ListView mainMenu = findList((ViewGroup) activity.findViewById(R.id.main_menu));
        // The profile row is tapped by position because clickRow matches rows by text; a fresh row
        // view is built only to pass to the click.
        mainMenu.performItemClick(mainMenu.getAdapter().getView(0, null, mainMenu), 0, 0);
        awaitView(2116);
        idle();
        AbsListView profile = (AbsListView) activity.findViewById(R.id.list_view);
        // Profile rows are found by their UserChannel item title, not by text in a view.
        clickChannel(profile, "channel 1");
        buyDialog(activity, R.string.message_playlist_not_available).dismiss();
        clickChannel(profile, "downloaded");
        buyDialog(activity, R.string.message_playlist_not_available).dismiss();
        assertEquals(MainActivity.FRAGMENT_PROFILE, currentScreen(activity));
        clickChannel(profile, "channel 2");
        assertEquals(MainActivity.FRAGMENT_USER_CHANNEL, currentScreen(activity));

        // The wizard past 20 channels.
        clickRow(activity, R.id.context_menu, "Создать канал");
        activity.findViewById(R.id.button_accept).performClick();
        buyDialog(activity, R.string.message_wizard_not_available).dismiss();
        // The count is still 22, so the refused wizard created no channel on the server.
        assertEquals(22, serverChannels().length());

        // Downloads.
        clickRow(activity, R.id.main_menu, "Хит-парад");
        awaitView(2111);
        activity.findViewById(R.id.button_download_channel).performClick();
        buyDialog(activity, R.string.message_download_not_available).dismiss();
        // Zero requests in the shadow DownloadManager proves the refused download queued nothing.
        assertEquals(0, shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());

        // The settings' VIP block.
        clickRow(activity, R.id.main_menu, "Настройки");
        assertEquals(View.GONE, activity.findViewById(R.id.layout_vip_settings).getVisibility());
    }

    /**
     * Needs a player, so the chart's first row is opened and the intent the app fired is handed to
     * startPlayer.
     */
    @Test
    public void playerGatesHoldWhenUnpaid() throws Exception {
        logIn(0);
        MainActivity activity = start();
        clickRow(activity, R.id.main_menu, "Хит-парад");
        awaitView(2111);
        ((ListView) activity.findViewById(R.id.list_view)).performItemClick(null, 0, 0);
        IviVideoPlayerActivity player = startPlayer(shadowOf(activity).getNextStartedActivity());
        awaitView(3001);
        idle();

        // Ads: the service asks the server for the preroll.
        awaitRequest("/mobileapi/adv/", "type=preroll");

        // HD: choosing it offers the subscription and the quality stays below HD.
        player.findViewById(R.id.pleer_quality_video).performClick();
        idle();
        AlertDialog qualities = ShadowAlertDialog.getLatestAlertDialog();
        // HD is the first item in the quality list.
        assertEquals("HD 720", qualities.getListView().getAdapter().getItem(0).toString());
        shadowOf(qualities).clickOnItem(0);
        idle();
        buyDialog(player, R.string.message_hd_not_available).dismiss();
        player.findViewById(R.id.pleer_quality_video).performClick();
        idle();
        // After refusing HD, the checked item is still position 1, the quality below HD.
        assertEquals(1, ShadowAlertDialog.getLatestAlertDialog().getListView().getCheckedItemPosition());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // The player's download.
        player.findViewById(R.id.button_download).performClick();
        buyDialog(player, R.string.message_download_not_available).dismiss();
        assertEquals(0, shadowOf((DownloadManager) player.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
    }

    /**
     * One channel past the limit makes channel 0 locked, which gives a buy dialog to purchase
     * from.
     */
    @Test
    public void paidPurchaseOpensVipScreenAndLoadsSubscriptionAgain() throws Exception {
        logIn(21);
        MainActivity activity = start();
        awaitView(2116);
        clickRow(activity, R.id.context_menu, "channel 0");
        BuyFvodDialog dialog = buyDialog(activity, R.string.message_playlist_not_available);

        // Test code only: a paid helper takes the billing stand-in's place, and the server has the
        // subscription it would then give this device.
        Field helper = BillingHelper.class.getDeclaredField("mHelper");
        helper.setAccessible(true);
        helper.set(activity.getBillingHelper(), new PaidIabHelper(activity));
        // Written before the click, so the reload that follows a paid purchase finds a 30-day
        // subscription.
        setFvod(30, 30);
        // The server log keeps every request, so only the increase after the click shows a new
        // subscription load.
        int loads = fvodLoads();
        ((ViewGroup) dialog.findViewById(R.id.products)).getChildAt(0).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertEquals(MainActivity.FRAGMENT_VIP, currentScreen(activity));
        awaitView(2176);
        assertTrue(fvodLoads() > loads);
        assertTrue(FvodController.getInstance().isFvodActive());
        assertTrue(text(activity, R.id.vip_state).startsWith("VIP-подписка действует до "));
    }

    /** Test code only: Google Play as it answers a paid purchase. */
    private static class PaidIabHelper extends IabHelper {

        PaidIabHelper(Context context) {
            super(context);
        }

        /**
         * Completes the purchase synchronously on the click's thread with an OK result and a
         * Purchase for the requested sku.
         */
        @Override
        public void launchSubscriptionPurchaseFlow(Activity activity, String sku, int requestCode,
                                                   OnIabPurchaseFinishedListener listener) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), new Purchase(sku));
        }
    }

    /**
     * Registers a user through the app's model, as the registration screen does, and gives them
     * channels "channel 0".. on the server, oldest first.
     */
    private void logIn(int channels) throws Exception {
        // Saved before the app starts, so no tutorial is shown in front of the screens under test.
        PreferencesManager.getInst().put("pref_show_tutorial", false);
        // nanoTime makes each address unique, so registering never meets a user made earlier on
        // the same server.
        String email = "vip" + System.nanoTime() + "@mail.ru";
        Presenter.getInst().sendModelMessage(2010, LoginPasswordContainer.createForRegister(email, "secret", false));
        awaitView(2011);
        session = UserController.getInstance().getCurrentUser().session;
        // The plus in the title decodes to a space, which gives the names "channel 0", "channel 1"
        // and so on that the tests tap.
        for (int i = 0; i < channels; i++) {
            get("music/user/channel/add/?session=" + session + "&video_id=1001&title=channel+" + i);
        }
    }

    private JSONArray serverChannels() throws Exception {
        return new JSONArray(get("music/user/channels/?session=" + session));
    }

    /**
     * Performs a GET below mobileapi/ on the test server and returns the whole body.
     */
    private static String get(String path) throws Exception {
        InputStream in = new URL(server.baseUrl() + "mobileapi/" + path).openStream();
        try {
            // The \A delimiter makes the entire stream one token; finally closes the stream even
            // if reading fails.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        } finally {
            in.close();
        }
    }

    /**
     * Gives this device a subscription on the server that began days ago and ends in daysLeft.
     */
    private static void setFvod(int daysAgo, int daysLeft) {
        long now = System.currentTimeMillis();
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        // The int day count is multiplied by a long, so setFvod(20, 10) gives a start of now minus
        // 1,728,000,000 ms and an end of now plus 864,000,000 ms; Locale.US keeps the digits
        // ASCII.
        server.setFvod(BaseUtils.getOrCreateUid(), f.format(new Date(now - daysAgo * DAY)), f.format(new Date(now + daysLeft * DAY)));
    }

    /**
     * Waits up to 20 seconds for a request that starts with path and contains parameter anywhere
     * in its text; otherwise the test fails.
     */
    private static void awaitRequest(String path, String parameter) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline) {
            for (String request : server.requests()) {
                if (request.startsWith(path) && request.contains(parameter)) {
                    return;
                }
            }
            Thread.sleep(20);
            // Idling each round lets main-thread work that follows the service's progress run
            // while the test waits.
            idle();
        }
        throw new AssertionError("no request " + path + " with " + parameter);
    }

    /**
     * Counts every subscription load in the server log since it started, so the result is
     * meaningful only as a difference.
     */
    private static int fvodLoads() {
        int n = 0;
        for (String request : server.requests()) {
            n += request.contains("billing/fvod") ? 1 : 0;
        }
        return n;
    }

    /**
     * Fails unless the latest dialog is a showing BuyFvodDialog whose message is the given string
     * resource; returns it so the test can tap its products or dismiss it.
     */
    private static BuyFvodDialog buyDialog(Activity activity, int messageRes) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof BuyFvodDialog && dialog.isShowing());
        assertEquals(activity.getString(messageRes), ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        return (BuyFvodDialog) dialog;
    }

    /**
     * Runs the tasks queued on the main looper now, without moving the clock forward.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Starts the player with the intent the app gave, hosting the service it starts and binds; the
     * media of the server's files are registered as the host's part.
     */
    private IviVideoPlayerActivity startPlayer(Intent intent) throws Exception {
        // The path is relative to the working directory, and the same data file describes the
        // server's videos and ads.
        JSONObject data = new JSONObject(new String(Files.readAllBytes(new File("stubs/server/data.json").toPath()), "UTF-8"));
        JSONArray formats = data.getJSONArray("formats");
        JSONArray videos = data.getJSONArray("videos");
        for (int i = 0; i < videos.length(); i++) {
            for (int f = 0; f < formats.length(); f++) {
                // Registers one file per video and format pair, so every quality the player may
                // load has a known duration in milliseconds and a 200 ms preparation delay.
                media("files/" + videos.getJSONObject(i).getInt("id") + "-" + formats.getString(f) + ".mp4",
                        videos.getJSONObject(i).getInt("duration"));
            }
        }
        JSONArray ads = data.getJSONArray("ads");
        for (int i = 0; i < ads.length(); i++) {
            media("files/adv-" + ads.getJSONObject(i).getInt("id") + "-MP4-lo.mp4", ads.getJSONObject(i).getInt("duration"));
        }
        Application app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(IviMusicService.class).create();
        // Registered before the activity is set up, so a bind made during its lifecycle receives
        // this service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, IviMusicService.class),
                service.get().onBind(null));
        player = Robolectric.buildActivity(IviVideoPlayerActivity.class, intent).setup();
        Intent started;
        // Skips other started services until the intent for IviMusicService is reached.
        do {
            started = shadowOf(app).getNextStartedService();
        } while (!started.getComponent().getClassName().equals(IviMusicService.class.getName()));
        // Robolectric only records started services, so the start command is delivered by hand
        // with start id 1.
        service.get().onStartCommand(started, 0, 1);
        return player.get();
    }

    /**
     * Converts seconds to milliseconds for the shadow player's media info.
     */
    private static void media(String path, int seconds) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(server.baseUrl() + path),
                new ShadowMediaPlayer.MediaInfo(seconds * 1000, 200));
    }

    /**
     * Starts the app as a user does and lets the splash and the first subscription load pass.
     */
    private MainActivity start() throws Exception {
        viewMessages.clear();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Moving the clock 5 seconds lets delayed main-thread work that follows startup run.
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
        awaitView(2176);
        return activity;
    }

    /**
     * Taps the main menu's VIP row.
     */
    private static void openVip(MainActivity activity) {
        clickRow(activity, R.id.main_menu, "VIP");
    }

    /**
     * Taps the row of a menu (main_menu or context_menu) that shows the text.
     */
    private static void clickRow(MainActivity activity, int menuId, String text) {
        ListView list = findList((ViewGroup) activity.findViewById(menuId));
        for (int i = 0; i < list.getCount(); i++) {
            // Builds each row view from the adapter; rows without a text_view are skipped, and the
            // first row whose text matches exactly is clicked with its position as id.
            View row = list.getAdapter().getView(i, null, list);
            TextView title = (TextView) row.findViewById(R.id.text_view);
            if (title != null && text.equals(title.getText().toString())) {
                list.performItemClick(row, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /**
     * Every adapter item is cast to UserChannel, so the list must hold only channels; throws if no
     * title matches.
     */
    private static void clickChannel(AbsListView list, String title) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(((UserChannel) list.getAdapter().getItem(i)).title)) {
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no channel " + title);
    }

    /**
     * Depth-first search returning the first ListView found, or null when the group holds none.
     */
    private static ListView findList(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof ListView) {
                return (ListView) child;
            }
            if (child instanceof ViewGroup && findList((ViewGroup) child) != null) {
                return findList((ViewGroup) child);
            }
        }
        return null;
    }

    /**
     * Reads a TextView of the activity as a plain string.
     */
    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
