/*
 * Drives the music app's offline downloads end to end under Robolectric. Tests open screens of
 * MainActivity or the player and press the download buttons, then act as the system
 * DownloadManager: they read the queued requests, set their status and sizes, write the
 * destination file and send the completion broadcast. Model replies are awaited by message code,
 * after viewMessages is cleared so that an older reply cannot end the wait. The tests run the
 * progress service themselves through poll(). Each test begins with start() or
 * startSignedInSubscribed(), and the download manager instance and the subscription data are
 * cleared before and after every test.
 */
package ru.valvonex.music.model.download;

import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.hippoapp.asyncmvp.core.Presenter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.valvonex.framework.model.BaseRequester;
import ru.valvonex.framework.model.UserController;
import ru.valvonex.framework.model.value.IviFile;
import ru.valvonex.framework.utils.LoginPasswordContainer;
import ru.valvonex.framework.utils.PaidUtils;
import ru.valvonex.music.R;
import ru.valvonex.music.ServerTestCase;
import ru.valvonex.music.media.IviVideoPlayerActivity;
import ru.valvonex.music.media.MusicInputData;
import ru.valvonex.music.media.MusicOutputData;
import ru.valvonex.music.model.Database;
import ru.valvonex.music.model.FvodController;
import ru.valvonex.music.model.value.MusicInfo;
import ru.valvonex.music.model.value.UserChannel;
import ru.valvonex.music.view.MainActivity;
import ru.valvonex.music.view.dialogs.BuyFvodDialog;
import ru.valvonex.music.view.dialogs.IviDialog;
import ru.valvonex.music.view.widget.MenuChannelItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Downloads for offline play through the app's screens. The system DownloadManager is the shadow:
 * the tests move its requests on as the system would.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest extends ServerTestCase {
    /**
     * Counts registrations made from this class; together with nanoTime it keeps each new email
     * distinct, since the server refuses an email that is already taken (see
     * takenEmailIsReported).
     */
    private static int users;
    private Application app;
    /**
     * Set by start(); the helpers below read their views and lists from it.
     */
    private MainActivity activity;

    @Before
    public void setUpDownloads() throws Exception {
        // Clearing before each test as well as after it gives the first test of a run a fresh
        // download manager and no leftover subscription data too.
        resetSingletons();
        app = RuntimeEnvironment.getApplication();
        // 100000 free and available blocks for the app's external files directory, so the space
        // check passes unless a test registers fewer blocks, as
        // tooLittleSpaceAndFailedDownloadsAreReported does.
        ShadowStatFs.registerStats(app.getExternalFilesDir(null), 100000, 100000, 100000);
    }

    /** The download manager keeps the application it was made in; the subscription outlives a test. */
    @After
    public void resetSingletons() throws Exception {
        // The static field is reached by reflection and set to null, so the next test does not
        // reuse the instance made with this test's application.
        Field manager = IviDownloadManager.class.getDeclaredField("sInstance");
        manager.setAccessible(true);
        manager.set(null, null);
        // Leaves no subscription data behind, so a later test has none until subscribe() reloads
        // it.
        FvodController.getInstance().setFvodData(null);
    }

    @Test
    public void downloadFromListRowPassesLoginSubscriptionNetworkAndConfirmation() throws Exception {
        // Starts signed out so that each gate is met in turn (login, subscription, network,
        // confirmation), each click meeting the next one.
        start();
        open(MainActivity.FRAGMENT_CHART, 2111);
        // Signed out: the login screen.
        clickRow(0, R.id.button_download);
        assertEquals(MainActivity.FRAGMENT_LOGIN, currentScreen(activity));
        // A fresh account made on the server, because logging in needs an existing email.
        String email = register();
        ((EditText) activity.findViewById(R.id.input_email)).setText(email);
        ((EditText) activity.findViewById(R.id.input_password)).setText("secret");
        activity.findViewById(R.id.button_log_in).performClick();
        // Waits for the login result first, then for the chart reply 2111 again before the chart's
        // rows are used.
        awaitView(6206);
        awaitView(2111);
        // No subscription: the buy dialog.
        clickRow(0, R.id.button_download);
        assertTrue(ShadowDialog.getLatestDialog() instanceof BuyFvodDialog);
        // The server grants the subscription only after the buy dialog was seen, so the click
        // before met the unsubscribed case.
        subscribe();
        // No network: nothing starts.
        setNetwork(null);
        clickRow(0, R.id.button_download);
        // Only the absence of the mobile-data confirmation is checked here; the request count is
        // still 0 at the next check.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("dialog_download_via_3g"));
        // Mobile data with "Wi-Fi only" (the default): a confirmation first.
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        clickRow(0, R.id.button_download);
        // The confirmation holds the request back: nothing reaches the system until OK is pressed.
        assertEquals(0, dm().getRequestCount());
        ((IviDialog) activity.getSupportFragmentManager().findFragmentByTag("dialog_download_via_3g"))
                .getView().findViewById(R.id.button_ok).performClick();
        // awaitRequests is needed because the request arrives after the click rather than during
        // it.
        List<DownloadManager.Request> requests = awaitRequests(1);
        // Automatic quality over mobile data: the "lo" file.
        MusicInfo info = item(0);
        // The URL is the server base, then files/, the video id and -MP4-lo.mp4; for a video with
        // id 42 that gives files/42-MP4-lo.mp4.
        assertEquals(server.baseUrl() + "files/" + info.id + "-MP4-lo.mp4", shadowOf(requests.get(0)).getUri().toString());
        // The first download also creates the user's local channel, titled Загрузки.
        assertEquals("Загрузки", Database.getInstance().getLocalChannel(userId()).title);
    }

    @Test
    public void playerAndChannelDownloadsFollowTheSettings() throws Exception {
        startSignedInSubscribed();
        // Mobile data is set before the settings change, so the player's button meets mobile data
        // with Wi-Fi only switched off.
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        open(MainActivity.FRAGMENT_SETTINGS, 0);
        // HD quality is what makes the later URLs end in -MP4-HD720.mp4 instead of -MP4-lo.mp4.
        activity.findViewById(R.id.quality_hd).performClick();
        ((ViewGroup) activity.findViewById(R.id.switcher_only_wifi)).getChildAt(0).performClick();
        // Over mobile data, with "Wi-Fi only" off, the player's button starts at once.
        open(MainActivity.FRAGMENT_CHART, 2111);
        ((ListView) activity.findViewById(R.id.list_view)).performItemClick(null, 0, 0);
        // Robolectric does not start the player by itself; it is built from the intent the row
        // click asked to start.
        IviVideoPlayerActivity player = Robolectric.buildActivity(IviVideoPlayerActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        player.findViewById(R.id.button_download).performClick();
        List<DownloadManager.Request> requests = awaitRequests(1);
        // The toast confirms that the download went straight out, with no confirmation step.
        assertEquals("Загрузка началась", ShadowToast.getTextOfLatestToast());
        assertEquals(server.baseUrl() + "files/" + item(0).id + "-MP4-HD720.mp4", shadowOf(requests.get(0)).getUri().toString());
        // A whole artist channel: one request each, all in that channel's local channel.
        open(MainActivity.FRAGMENT_ARTISTS, 2121);
        ((ListView) activity.findViewById(R.id.tab_left).findViewById(R.id.list_view)).performItemClick(null, 0, 0);
        awaitView(2131);
        // Counted before the click; by now list() refers to the artist channel's list.
        int count = list().getAdapter().getCount();
        activity.findViewById(R.id.button_download_channel).performClick();
        // The player's request is still queued, so the total is 1 + count, and the channel's
        // requests follow it at indexes 1 to count.
        requests = awaitRequests(1 + count);
        for (int i = 0; i < count; i++) {
            assertTrue(shadowOf(requests.get(1 + i)).getUri().toString().endsWith("-MP4-HD720.mp4"));
        }
        // item(0) is now the channel's first video; the downloadRequestId of its download info is
        // passed to getLocalChannelVideos, and that list must hold all count videos.
        assertEquals(count, Database.getInstance().getLocalChannelVideos(
                (int) Database.getInstance().getDownloadInfo(item(0).id, true, userId()).downloadRequestId).size());
    }

    @Test
    public void playerConfirmationOverMobileDataOutlivesARecreatedPlayer() throws Exception {
        startSignedInSubscribed();
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        open(MainActivity.FRAGMENT_CHART, 2111);
        list().performItemClick(null, 0, 0);
        ActivityController<IviVideoPlayerActivity> player = Robolectric.buildActivity(IviVideoPlayerActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup();
        player.get().findViewById(R.id.button_download).performClick();
        // Idling lets the confirmation dialog fragment exist before recreate() destroys the
        // activity, so the fragment manager restores it in the new one.
        shadowOf(Looper.getMainLooper()).idle();
        player.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog is looked up through player.get(), which now returns the recreated activity.
        View ok = ((IviDialog) player.get().getSupportFragmentManager().findFragmentByTag("dialog_download_via_3g"))
                .getView().findViewById(R.id.button_ok);
        // The restored dialog still shows the button_download label, and its OK still sends the
        // request.
        assertEquals(app.getString(R.string.button_download), ((TextView) ok).getText().toString());
        ok.performClick();
        awaitRequests(1);
    }

    @Test
    public void progressShowsInRowsChannelAndNotification() throws Exception {
        startSignedInSubscribed();
        List<DownloadManager.Request> requests = downloadArtistChannel();
        int count = requests.size();
        // Each file is 4000 bytes: the first has 3000, the second 1000 and the rest none yet.
        for (int i = 0; i < count; i++) {
            shadowOf(requests.get(i)).setStatus(DownloadManager.STATUS_RUNNING);
            shadowOf(requests.get(i)).setTotalSize(4000);
            shadowOf(requests.get(i)).setBytesSoFar(i == 0 ? 3000 : i == 1 ? 1000 : 0);
        }
        // One service command reads the statuses and sizes just set.
        poll();
        // The 6302 reply carries one status for each queued download.
        assertEquals(count, ((IviDownloadStatus[]) awaitView(6302).obj).length);
        // 3000 of 4000 bytes is 75 percent; the second row's 1000 of 4000 is 25 percent.
        assertEquals(75, ((ProgressBar) row(0).findViewById(R.id.download_progress)).getProgress());
        assertEquals(25, ((ProgressBar) row(1).findViewById(R.id.download_progress)).getProgress());
        // A row that is downloading hides its download button.
        assertEquals(View.INVISIBLE, row(1).findViewById(R.id.button_download).getVisibility());
        // The channel and the running notification show the sum of all.
        ProgressBar channel = (ProgressBar) activity.findViewById(R.id.download_progress);
        assertEquals(View.VISIBLE, channel.getVisibility());
        // The channel bar shows the total: (3000 + 1000) / (4000 × count) = 1 / count, which is
        // 100 / count as an integer percentage; with 4 videos that is 25.
        assertEquals(100 / count, channel.getProgress());
        Notification running = notification(IviDownloadManager.ID_NOTIFICATION_DOWNLOAD_PROGRESS);
        assertEquals(100 / count + "%", running.extras.getCharSequence(Notification.EXTRA_INFO_TEXT).toString());
        // The notification text joins the running titles with a comma, starting with the first
        // two.
        assertTrue(running.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith(item(0).title + ", " + item(1).title));
        // Tapping it opens that channel's downloads.
        Intent open = shadowOf(running.contentIntent).getSavedIntent();
        // The pending intent opens MainActivity's user-channel screen, with the local channel
        // stored under param_channel.
        assertEquals(MainActivity.FRAGMENT_USER_CHANNEL, open.getIntExtra(MainActivity.EXTRA_FRAGMENT, 0));
        UserChannel local = open.getBundleExtra(MainActivity.EXTRA_FRAGMENT_BUNDLE).getParcelable("param_channel");
        assertTrue(local.isLocal);
        // Once every download has finished, the next poll is the last and the notification goes.
        for (int i = 0; i < count; i++) {
            complete(requests.get(i), 4000);
            // Each completion gives its own 6303 reply, so the downloads are finished and checked
            // one at a time.
            awaitView(6303);
        }
        // Moves the main looper's clock on by one second, so work posted with a delay runs before
        // the final 6302 is awaited.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        awaitView(6302);
        assertNull(notification(IviDownloadManager.ID_NOTIFICATION_DOWNLOAD_PROGRESS));
    }

    @Test
    public void completionMarksTheFileLocalAndShowsTheDownloadsChannel() throws Exception {
        startSignedInSubscribed();
        MusicInfo info = downloadAndComplete(4096);
        DownloadInfo done = Database.getInstance().getDownloadInfo(info.id, true, userId());
        // The stored file now points at local storage and holds all 4096 bytes that complete()
        // wrote.
        assertTrue(done.file.isLocalStorage);
        assertEquals(4096, new File(done.file.url).length());
        // The row now shows the downloaded label.
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.label_downloaded).getVisibility());
        // The completion notification opens the player on that video.
        Notification complete = notification(IviDownloadManager.ID_NOTIFICATION_DOWNLOAD_COMPLETE);
        Intent play = shadowOf(complete.contentIntent).getSavedIntent();
        assertEquals(IviVideoPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(info.id, ((MusicInfo) play.getParcelableExtra("short_content_info_video_key")).id);
        // The "Downloads" channel is in the channel menu, and in the profile, and lists the video.
        assertTrue(menuHasDownloads());
        // The profile list holds exactly one entry, the local channel; opening it lists the
        // downloaded video first.
        open(MainActivity.FRAGMENT_PROFILE, 2116);
        assertEquals(1, list().getAdapter().getCount());
        list().performItemClick(null, 0, 0);
        awaitView(2156);
        assertEquals(info.id, item(0).id);
        assertTrue(item(0).isDownloaded());
    }

    @Test
    public void downloadedVideoPlaysOffline() throws Exception {
        startSignedInSubscribed();
        MusicInfo info = downloadAndComplete(4096);
        String local = Database.getInstance().getDownloadInfo(info.id, true, userId()).file.url;
        // Online, the local file takes the place of the server file of its format.
        assertTrue(urls(play(info)).contains(local));
        // Offline (no network and the server out of reach): only the downloaded video starts, from
        // its local file.
        setNetwork(null);
        // Binding port 0 takes a free port, and closing it leaves nothing listening there, so
        // every request to the new server address is refused.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        System.setProperty(BaseRequester.SERVER_PROPERTY, "http://127.0.0.1:" + closed.getLocalPort() + "/");
        try {
            // Position 1 was never downloaded, so clicking it offline starts no activity.
            list().performItemClick(null, 1, 0);
            assertNull(shadowOf(activity).getNextStartedActivity());
            list().performItemClick(null, 0, 0);
            Intent intent = shadowOf(activity).getNextStartedActivity();
            MusicInfo offline = intent.getParcelableExtra("short_content_info_video_key");
            // Position 0 was downloaded; its intent carries the video, and the model then gives
            // exactly one file, the local one.
            MusicOutputData out = play(offline);
            assertEquals(1, out.videoFull.files.length);
            assertEquals(local, out.videoFull.files[0].url);
        } finally {
            // Restores the server address even when an assertion fails, so later tests reach the
            // test server again.
            System.setProperty(BaseRequester.SERVER_PROPERTY, server.baseUrl());
        }
    }

    @Test
    public void cancelOneDownloadOrAllAtLogout() throws Exception {
        startSignedInSubscribed();
        List<DownloadManager.Request> requests = downloadArtistChannel();
        int count = requests.size();
        // Only the first request is marked running; one poll is enough to give its row a visible
        // progress layout.
        shadowOf(requests.get(0)).setStatus(DownloadManager.STATUS_RUNNING);
        poll();
        awaitView(6302);
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.progress_layout).getVisibility());
        // The row's cancel button: the row loses its progress at once, and the download goes.
        clickRow(0, R.id.button_download_cancel);
        // Checked straight after the click, before the system list changes, so the row must revert
        // without waiting for the system.
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.button_download).getVisibility());
        assertEquals(View.INVISIBLE, row(0).findViewById(R.id.progress_layout).getVisibility());
        // The video id and the user id are read now, because both are still needed after logout.
        int cancelled = item(0).id;
        int user = userId();
        // The system list shrinks to count - 1 once the app has removed the cancelled request.
        awaitRequests(count - 1);
        assertNull(Database.getInstance().getDownloadInfo(cancelled, true, user));
        // Logout cancels the rest.
        open(MainActivity.FRAGMENT_PROFILE, 2116);
        activity.findViewById(R.id.button_logout).performClick();
        // Logout removes every remaining request.
        awaitRequests(0);
        assertTrue(Database.getInstance().getRunningInfos(user).isEmpty());
        // Signed out, cancel-all finds nothing to cancel and its thread ends without a crash.
        List<Throwable> crashes = new ArrayList<Throwable>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // The default handler is swapped for one that records whatever any thread throws; finally
        // puts the old one back so later tests keep it.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            IviDownloadManager.getInstance().cancelAll();
            // Threads whose class name ends in $CancelThread are joined so that any crash is
            // recorded before the check; a thread that has already ended is absent from
            // getAllStackTraces and needs no join.
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread.getClass().getName().endsWith("$CancelThread")) thread.join();
            }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        // Comparing the list's string puts any recorded exception into the failure message.
        assertEquals("[]", crashes.toString());
    }

    @Test
    public void deleteAllDownloadsFromSettings() throws Exception {
        startSignedInSubscribed();
        // 2,500,000 bytes is enough for a size of more than zero whole megabytes.
        MusicInfo info = downloadAndComplete(2500000);
        File file = new File(Database.getInstance().getDownloadInfo(info.id, true, userId()).file.url);
        open(MainActivity.FRAGMENT_SETTINGS, 0);
        // The 2,500,000 bytes appear as 2 МБ.
        assertEquals("Скачано: 2 МБ", ((TextView) activity.findViewById(R.id.text_downloaded_size)).getText().toString());
        activity.findViewById(R.id.button_delete_loaded_videos).performClick();
        // 2162 is awaited before the file is checked, so the deletion has already run.
        awaitView(2162);
        assertFalse(file.exists());
        assertEquals("Скачано: 0 МБ", ((TextView) activity.findViewById(R.id.text_downloaded_size)).getText().toString());
        // With nothing left to delete, the delete button is disabled.
        assertFalse(activity.findViewById(R.id.button_delete_loaded_videos).isEnabled());
        assertNull(Database.getInstance().getLocalChannel(userId()));
        // Waits for 2116, the same reply open() awaits for the profile screen, before the menu is
        // checked.
        awaitView(2116);
        assertFalse(menuHasDownloads());
    }

    @Test
    public void tooLittleSpaceAndFailedDownloadsAreReported() throws Exception {
        startSignedInSubscribed();
        // The 4096-byte file needs twice its size free.
        ShadowStatFs.registerStats(app.getExternalFilesDir(null), 100, 1, 1);
        open(MainActivity.FRAGMENT_CHART, 2111);
        clickRow(0, R.id.button_download);
        // The refusal comes back as 6304 with 1006 in arg1, together with a toast.
        assertEquals(1006, awaitView(6304).arg1);
        assertEquals("Недостаточно места для загрузки", ShadowToast.getTextOfLatestToast());
        // Nothing reaches the system and nothing is stored for the video.
        assertEquals(0, dm().getRequestCount());
        assertNull(Database.getInstance().getDownloadInfo(item(0).id, true, userId()));
        // A download the system reports failed is reported and dropped.
        ShadowStatFs.registerStats(app.getExternalFilesDir(null), 100000, 100000, 100000);
        clickRow(0, R.id.button_download);
        List<DownloadManager.Request> requests = awaitRequests(1);
        // After the status is set to failed, the next poll finds it and answers with 6304.
        shadowOf(requests.get(0)).setStatus(DownloadManager.STATUS_FAILED);
        poll();
        awaitView(6304);
        assertEquals("Произошла ошибка. Попробуйте ещё раз.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The failed request is removed from the system list.
        awaitRequests(0);
        assertNull(Database.getInstance().getDownloadInfo(item(0).id, true, userId()));
        // A completed download whose file is empty is reported and dropped too.
        clickRow(1, R.id.button_download);
        requests = awaitRequests(1);
        // A zero-byte file is reported as successful; here arg1 is 1000, and no completion
        // notification is posted.
        complete(requests.get(0), 0);
        assertEquals(1000, awaitView(6304).arg1);
        awaitRequests(0);
        assertNull(Database.getInstance().getDownloadInfo(item(1).id, true, userId()));
        assertNull(notification(IviDownloadManager.ID_NOTIFICATION_DOWNLOAD_COMPLETE));
    }

    private void start() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // idleFor moves the main looper's clock on five seconds so startup work posted with a
        // delay runs; the 2101 awaited next is the reply that carries MainPageInfo in
        // mainPageInfoComesFromTheServer.
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
        awaitView(2101);
    }

    /** Signed in (as the login screen does it) with a subscription for the device, on Wi-Fi. */
    private void startSignedInSubscribed() throws Exception {
        start();
        // Sends model message 6208 with a new account, which is the message the login screen
        // sends.
        Presenter.getInst().sendModelMessage(6208, LoginPasswordContainer.createLoginPassword(register(), "secret"));
        awaitView(6206);
        subscribe();
        // Wi-Fi is set last, so downloads start without the mobile-data confirmation.
        setNetwork(ConnectivityManager.TYPE_WIFI);
    }

    private static String register() throws Exception {
        String email = "downloads" + (++users) + "_" + System.nanoTime() + "@mail.example";
        // Registers directly with the test server through an HTTP form post, not through the app,
        // and requires a 200 response.
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "mobileapi/user/register").openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(("email=" + email + "&password=secret").getBytes("UTF-8"));
        assertEquals(200, c.getResponseCode());
        return email;
    }

    /** The server gives this device a subscription, and the app reloads its subscription data. */
    private void subscribe() throws Exception {
        // The subscription is keyed by this device's id, so the app sees it on its next reload.
        server.setFvod(PaidUtils.getDeviceId(app), "2000-01-01 00:00:00", "2099-01-01 00:00:00");
        // Cleared before 2175 is sent, so only replies that come after it are counted.
        viewMessages.clear();
        Presenter.getInst().sendModelMessage(2175);
        // The start's own request may answer first, from before the subscription.
        awaitView(2176);
        if (!FvodController.getInstance().isFvodActive()) {
            awaitView(2176);
        }
        // Checked after at most two replies, so a failure to subscribe shows up here and not
        // later.
        assertTrue(FvodController.getInstance().isFvodActive());
    }

    private void setNetwork(Integer type) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // null leaves no active network; otherwise a connected NetworkInfo of the given type is
        // set, with subtype 0 and available true.
        shadowOf(cm).setActiveNetworkInfo(type == null ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    private void open(int screen, int reply) throws Exception {
        // Cleared before switching screens so that a reply left from an earlier screen cannot end
        // the wait.
        viewMessages.clear();
        activity.showFragTwo(null, screen);
        shadowOf(Looper.getMainLooper()).idle();
        // A reply of 0 skips the wait, as for the settings screen, which the tests use without
        // awaiting a reply.
        if (reply != 0) {
            awaitView(reply);
        }
    }

    private int userId() {
        // Throws NullPointerException when getCurrentUser() returns null, so it needs someone
        // signed in.
        return UserController.getInstance().getCurrentUser().id;
    }

    private ListView list() {
        // Returns whichever list_view the current screen shows first, so its meaning changes as
        // screens open.
        return (ListView) activity.findViewById(R.id.list_view);
    }

    private MusicInfo item(int position) {
        return (MusicInfo) list().getAdapter().getItem(position);
    }

    /** The row as the list's adapter draws it now. */
    private View row(int position) {
        // A null convertView makes the adapter build a new row, so each call reflects the
        // adapter's current state, and clicks reach whatever listeners the adapter set on that
        // row.
        return list().getAdapter().getView(position, null, list());
    }

    private void clickRow(int position, int button) {
        row(position).findViewById(button).performClick();
        // Idles so that work the click posted to the main thread runs before the test checks
        // anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ShadowDownloadManager dm() {
        return shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    /** Waits until the system has exactly n requests, and gives them in the order they came. */
    private List<DownloadManager.Request> awaitRequests(int n) throws Exception {
        // Polls for up to 20 seconds, idling the main looper and sleeping 20 ms between checks,
        // because requests can be queued from other threads; on timeout the assert reports the
        // actual count.
        long deadline = System.currentTimeMillis() + 20000;
        while (dm().getRequestCount() != n && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(n, dm().getRequestCount());
        List<DownloadManager.Request> requests = new ArrayList<DownloadManager.Request>();
        // An unfiltered query lists every request, and each id is turned back into its Request
        // through the shadow.
        Cursor cursor = ((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).query(new DownloadManager.Query());
        while (cursor.moveToNext()) {
            requests.add(dm().getRequest(cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID))));
        }
        cursor.close();
        return requests;
    }

    private List<DownloadManager.Request> downloadArtistChannel() throws Exception {
        open(MainActivity.FRAGMENT_ARTISTS, 2121);
        ((ListView) activity.findViewById(R.id.tab_left).findViewById(R.id.list_view)).performItemClick(null, 0, 0);
        // The channel list must be loaded (2131) before the click, because the expected request
        // count is that list's size.
        awaitView(2131);
        activity.findViewById(R.id.button_download_channel).performClick();
        return awaitRequests(list().getAdapter().getCount());
    }

    /** One poll of the progress service that the app started, as the system runs it. */
    private void poll() {
        // getNextStartedService consumes one recorded start, so each poll needs a new start from
        // the app.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(IviDownloadProgressService.class.getName(), started.getComponent().getClassName());
        // The service is created and given one command with flags 0 and startId 1.
        Robolectric.buildService(IviDownloadProgressService.class, started).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The system finishes a download: the file at its destination, the status, the broadcast. */
    private void complete(DownloadManager.Request request, int size) throws Exception {
        ShadowDownloadManager.ShadowRequest shadow = shadowOf(request);
        // The app stores the request's id and file right after it hands the request over.
        long deadline = System.currentTimeMillis() + 20000;
        DownloadInfo stored = null;
        // Waits up to 20 seconds for that info and its file, looked up by request id with false,
        // so the file is not written before the app has stored where it goes.
        while ((stored == null || stored.file == null) && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            stored = Database.getInstance().getDownloadInfo(shadow.getId(), false, userId());
        }
        // The bytes go to the destination the app set on the request; a size of 0 leaves an empty
        // file.
        FileOutputStream out = new FileOutputStream(new File(shadow.getDestination().getPath()));
        out.write(new byte[size]);
        out.close();
        // Status and sizes are set before the broadcast, so the app's query finds a finished
        // download.
        shadow.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        shadow.setTotalSize(size);
        shadow.setBytesSoFar(size);
        // Carries the request id and is limited to the app's package, like the system's completion
        // broadcast.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, shadow.getId()).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first chart video, downloaded from its row and completed with a file of this size. */
    private MusicInfo downloadAndComplete(int size) throws Exception {
        open(MainActivity.FRAGMENT_CHART, 2111);
        clickRow(0, R.id.button_download);
        complete(awaitRequests(1).get(0), size);
        // 6303 carries the MusicInfo of the completed video, which is checked against the row that
        // was clicked.
        MusicInfo info = (MusicInfo) awaitView(6303).obj;
        assertEquals(item(0).id, info.id);
        return info;
    }

    private Notification notification(int id) {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Null when no notification with that id is posted, which is how the tests check that one
        // was removed.
        return shadowOf(nm).getNotification(id);
    }

    private boolean menuHasDownloads() {
        // The menu is the first child of context_menu; a match needs a MenuChannelItem whose
        // channel is a local UserChannel titled Загрузки.
        ListView menu = (ListView) ((ViewGroup) activity.findViewById(R.id.context_menu)).getChildAt(0);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            Object item = menu.getAdapter().getItem(i);
            Object channel = item instanceof MenuChannelItem ? ((MenuChannelItem) item).channel : null;
            if (channel instanceof UserChannel && ((UserChannel) channel).isLocal
                    && "Загрузки".equals(((UserChannel) channel).title)) {
                return true;
            }
        }
        return false;
    }

    /** What the model gives the player for this video (message 3001). */
    private MusicOutputData play(MusicInfo info) throws Exception {
        MusicInputData in = new MusicInputData();
        in.info = info;
        // The info is changed in place: videoForPlayer is set to its video before the message is
        // sent.
        info.videoForPlayer = info.video;
        in.context = app;
        Presenter.getInst().sendModelMessage(3001, in);
        // The model's reply uses the same code, 3001, as the request.
        return (MusicOutputData) awaitView(3001).obj;
    }

    private static List<String> urls(MusicOutputData out) {
        List<String> urls = new ArrayList<String>();
        // Keeps the URLs in the order of videoFull's files.
        for (IviFile file : out.videoFull.files) {
            urls.add(file.url);
        }
        return urls;
    }
}
