/*
 * Drives IviVideoPlayerActivity and IviMusicService under Robolectric against the test server,
 * with the test hosting the service itself. registerMedia reads the server's data.json and
 * registers every video format and ad as ShadowMediaPlayer media, keyed by the URL the app plays.
 * It also records each MediaPlayer created, so that playing() can name the file on the newest one.
 * Each test sets the account and network state (subscribe, login, offline), opens the player
 * through openFromChart or startPlayer, and steps the looper with awaitPlaying or idle before
 * asserting. closePlayer tears the activity and services down and restores the server address.
 */
package ru.valvonex.music.media;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.hippoapp.asyncmvp.core.Presenter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import ru.valvonex.client.media.base.AvdController;
import ru.valvonex.client.media.base.BaseService;
import ru.valvonex.client.media.base.StopWatch;
import ru.valvonex.framework.model.BaseRequester;
import ru.valvonex.framework.model.BaseUserUtils;
import ru.valvonex.framework.model.UserController;
import ru.valvonex.framework.model.value.IviFile;
import ru.valvonex.framework.model.value.User;
import ru.valvonex.framework.utils.PaidUtils;
import ru.valvonex.music.R;
import ru.valvonex.music.ServerTestCase;
import ru.valvonex.music.model.Database;
import ru.valvonex.music.model.FvodController;
import ru.valvonex.music.model.Requester;
import ru.valvonex.music.model.download.DownloadInfo;
import ru.valvonex.music.model.download.IviDownloadManager;
import ru.valvonex.music.model.value.MusicInfo;
import ru.valvonex.music.utils.ErrorHandler;
import ru.valvonex.music.view.MainActivity;
import ru.valvonex.music.view.dialogs.ActionsDialog;
import ru.valvonex.music.view.dialogs.BuyFvodDialog;
import ru.valvonex.music.view.dialogs.NewChannelDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The player as the app's lists open it, against the server replacement. The test is the host: it
 * runs the service the screen starts and binds, and gives ShadowMediaPlayer the server's media.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest extends ServerTestCase {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every MediaPlayer in creation order; playing() and positionSecs() treat the last one as the
     * current player.
     */
    private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
    /**
     * Maps each registered data source to its short file name, which is what playing() reports.
     */
    private final Map<DataSource, String> files = new HashMap<DataSource, String>();
    /**
     * The size of the server's request log when the test began, so that requests() shows only this
     * test's requests.
     */
    private int firstRequest;
    private MainActivity main;
    /**
     * Each service hosted by startPlayer; all of them are destroyed in closePlayer.
     */
    private final List<ServiceController<IviMusicService>> services = new ArrayList<ServiceController<IviMusicService>>();
    private ActivityController<IviVideoPlayerActivity> controller;
    private IviVideoPlayerActivity player;

    /** The host's audio service: Robolectric's keeps the volumes but does not raise or lower them (by 1). */
    @Implements(AudioManager.class)
    public static class SteppingAudioManager extends ShadowAudioManager {
        @Implementation
        @Override
        protected void adjustStreamVolume(int stream, int direction, int flags) {
            // direction is AudioManager's ADJUST_RAISE (1) or ADJUST_LOWER (-1), so volume 7
            // becomes 8 or 6.
            setStreamVolume(stream, getStreamVolume(stream) + direction, flags);
        }
    }

    @Before
    public void registerMedia() throws Exception {
        FvodController.getInstance().setFvodData(null);
        firstRequest = server.requests().size();
        // Records each player the app creates, so the newest one can be found later.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> players.add(mediaPlayer));
        JSONObject data = new JSONObject(new String(Files.readAllBytes(new File("stubs/server/data.json").toPath()), "UTF-8"));
        JSONArray formats = data.getJSONArray("formats");
        JSONArray videos = data.getJSONArray("videos");
        // One pass per video-and-format pair: i / formats.length() picks the video and i %
        // formats.length() picks the format. With 3 formats, i = 4 gives video 1, format 1.
        for (int i = 0; i < videos.length() * formats.length(); i++) {
            JSONObject video = videos.getJSONObject(i / formats.length());
            media(video.getInt("id") + "-" + formats.getString(i % formats.length()), video.getInt("duration"));
        }
        JSONArray ads = data.getJSONArray("ads");
        for (int i = 0; i < ads.length(); i++) {
            // Ads are registered in one format only, named adv-<id>-MP4-lo.
            media("adv-" + ads.getJSONObject(i).getInt("id") + "-MP4-lo", ads.getJSONObject(i).getInt("duration"));
        }
    }

    /** The player closes and its service ends, so that neither hears the next test's messages. */
    @After
    public void closePlayer() {
        // offline() redirects this property, so it is pointed back at the server for the next
        // test.
        System.setProperty(BaseRequester.SERVER_PROPERTY, server.baseUrl());
        if (controller != null) {
            // finish is called before the lifecycle teardown, so that the activity is finishing
            // when it is destroyed.
            controller.get().finish();
            controller.pause().stop().destroy();
            // Cleared so that a second call, such as the @After after an explicit closePlayer,
            // skips the activity.
            controller = null;
        }
        for (ServiceController<IviMusicService> service : services) {
            service.destroy();
        }
        services.clear();
    }

    private void media(String name, int seconds) {
        // The URL must be exactly the one the app hands to the player, or the media info is not
        // found under that data source.
        media(DataSource.toDataSource(server.baseUrl() + "files/" + name + ".mp4"), name, seconds);
    }

    private void media(DataSource source, String name, int seconds) {
        files.put(source, name);
        // The duration is given in milliseconds; the second argument is the preparation delay,
        // zero here.
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(seconds * 1000, 0));
    }

    /** The file that plays now, such as "1008-MP4-SHQ" or "adv-9001-MP4-lo"; null if none plays. */
    private String playing() {
        // Only a STARTED player counts, so a paused or stopped one gives null.
        ShadowMediaPlayer shadow = players.isEmpty() ? null : shadowOf(players.get(players.size() - 1));
        return shadow != null && shadow.getState() == ShadowMediaPlayer.State.STARTED ? files.get(shadow.getDataSource()) : null;
    }

    private int positionSecs() {
        // Integer division truncates: 52 999 ms gives 52.
        return players.get(players.size() - 1).getCurrentPosition() / 1000;
    }

    /** Lets the player run, a quarter second at a time, until the file plays. */
    private void awaitPlaying(String file) throws Exception {
        // Up to 4000 steps of 250 ms of looper time, which is 1000 s of playback. The 2 ms real
        // sleep lets the app's background threads progress between steps.
        for (int i = 0; i < 4000 && !file.equals(playing()); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(250, TimeUnit.MILLISECONDS);
            Thread.sleep(2);
        }
        assertEquals(file, playing());
    }

    private void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(seconds, TimeUnit.SECONDS);
    }

    /** The server's requests during this test. */
    private String requests() {
        List<String> all = server.requests();
        // Trims the log at the index recorded in registerMedia.
        return all.subList(firstRequest, all.size()).toString();
    }

    private void openMain(int fragment, Bundle args) {
        // setup() runs the activity through create, start and resume, with the fragment id and its
        // bundle as extras.
        main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)
                .putExtra(MainActivity.EXTRA_FRAGMENT, fragment).putExtra(MainActivity.EXTRA_FRAGMENT_BUNDLE, args))
                .setup().get();
    }

    /** Opens the chart as its menu item does and taps a row; the player it starts is started. */
    private void openFromChart(int row) throws Exception {
        openMain(MainActivity.FRAGMENT_CHART, null);
        awaitView(2111);
        ((ListView) main.findViewById(R.id.list_view)).performItemClick(null, row, 0);
        // Takes the activity intent the row click recorded, and hosts the player for it.
        startPlayer(shadowOf(main).getNextStartedActivity());
    }

    /**
     * Starts the activity with the intent and hosts the service it starts and binds: the service
     * is bound at once and gets the start command once (Robolectric records the binding's intent
     * among the started ones too).
     */
    private void startPlayer(Intent intent) {
        ServiceController<IviMusicService> service = Robolectric.buildService(IviMusicService.class).create();
        services.add(service);
        // Registered before the activity is set up, so that the bind the activity makes during
        // setup receives this service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, IviMusicService.class),
                service.get().onBind(null));
        controller = Robolectric.buildActivity(IviVideoPlayerActivity.class, intent).setup();
        player = controller.get();
        // Only the first intent aimed at IviMusicService gets onStartCommand, with start id 1; the
        // break stops the binding's recorded intent from delivering a second command.
        for (Intent started : shadowOf(app).getAllStartedServices()) {
            if (started.getComponent().getClassName().equals(IviMusicService.class.getName())) {
                service.get().onStartCommand(started, 0, 1);
                break;
            }
        }
        // Cleared so that a later startPlayer sees only the intents its own activity records.
        shadowOf(app).clearStartedServices();
    }

    /** Back from another screen: over the player (paused only) or in its place (stopped too). */
    private void returnToPlayer(boolean stopped) {
        controller.pause();
        if (stopped) {
            // stop and restart copy the case where the other screen covered the player completely.
            controller.stop().restart();
        }
        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The device's user, signed in. */
    private User login() throws Exception {
        // The user tied to this device's id, set as the current user without a server sign-in
        // screen.
        User user = BaseUserUtils.getUser(PaidUtils.getDeviceId(app));
        UserController.getInstance().setCurrentUser(user);
        return user;
    }

    /** The server gives the device a subscription and the app loads it again. */
    private void subscribe() throws Exception {
        // Grants the device a subscription on the server; the app only sees it after requestUpdate
        // reloads the data.
        server.setFvod(PaidUtils.getDeviceId(app), "2020-01-01 00:00:00", "2099-01-01 00:00:00");
        FvodController.requestUpdate();
        awaitView(2176);
    }

    private void offline() {
        // A null active network tells the app that no connection exists, and the server property
        // is moved away from the test server.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        System.setProperty(BaseRequester.SERVER_PROPERTY, "http://127.0.0.1:1/");
    }

    private void click(int id) {
        player.findViewById(id).performClick();
        // Idles after the click so that work the click posts runs before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void touch(View view, float x, float y, int action) {
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        // Recycled once dispatched, since obtain takes the event from a shared pool.
        event.recycle();
    }

    private String text(int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    private String title(int line) {
        return ((TextView) ((ViewGroup) player.findViewById(R.id.video_title)).getChildAt(line)).getText().toString();
    }

    private boolean shown(int id) {
        return player.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The text of the seek bar's time popup while it shows, or null. */
    private String popupText() {
        // The time popup is its own window, so every window root is searched and only a visible
        // text view counts.
        for (String name : WindowManagerGlobal.getInstance().getViewRootNames()) {
            TextView text = (TextView) WindowManagerGlobal.getInstance().getRootView(name).findViewById(R.id.time_popuo_text);
            if (text != null && text.isShown()) {
                return text.getText().toString();
            }
        }
        return null;
    }

    private MusicInfo gallery(int id, int position) {
        return (MusicInfo) ((AdapterView<?>) player.findViewById(id)).getAdapter().getItem(position);
    }

    private void pick(int id, int position) {
        AdapterView<?> gallery = (AdapterView<?>) player.findViewById(id);
        // Passes the adapter's own item id, as a real tap on that row would.
        gallery.performItemClick(null, position, gallery.getAdapter().getItemId(position));
    }

    /** How many bitmaps the view draws when drawn once. */
    private static int bitmapsDrawn(View view) {
        int[] count = {0};
        // Only the drawBitmap(Bitmap, float, float, Paint) overload is counted. The view must
        // already be laid out, because createBitmap rejects a zero width or height.
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
                count[0]++;
            }
        });
        return count[0];
    }

    /** The main-video time that the service's ad controller counts as watched, in ms. */
    private long watchedMs() throws Exception {
        Field controller = BaseService.class.getDeclaredField("avdController");
        controller.setAccessible(true);
        Field watch = AvdController.class.getDeclaredField("stopWatch");
        watch.setAccessible(true);
        // services.get(0) is the service hosted by the first startPlayer call in this test.
        return ((StopWatch) watch.get(controller.get(services.get(0).get()))).getElapsedTime();
    }

    private String errorShown() {
        shadowOf(Looper.getMainLooper()).idle();
        // Idles first so that a dialog posted to the looper is already showing.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    @Config(shadows = SteppingAudioManager.class)
    public void playsVideoWithItsControls() throws Exception {
        subscribe();
        openFromChart(0);
        awaitPlaying("1008-MP4-SHQ");
        assertEquals("Звёздная пыль", title(0));
        assertEquals("Марк Светлов", title(1));
        // the panels hide by themselves and come back on a tap
        assertTrue(shown(R.id.layout_next_prev_buttons));
        // Three seconds of looper time are enough for the panels to hide by themselves.
        idle(3);
        assertFalse(shown(R.id.layout_next_prev_buttons));
        View video = player.findViewById(R.id.video_layout);
        touch(video, 100, 100, MotionEvent.ACTION_DOWN);
        touch(video, 100, 100, MotionEvent.ACTION_UP);
        assertTrue(shown(R.id.layout_next_prev_buttons));
        click(R.id.button_play_pause);
        assertNull(playing());
        idle(5);
        click(R.id.button_play_pause);
        assertEquals("1008-MP4-SHQ", playing());
        // the seek bar: the popup shows the time under the finger, the video goes there on release
        SeekBarCustom bar = (SeekBarCustom) player.findViewById(R.id.video_seek_bar);
        // Skips half the bar's height at the start, then goes a quarter of the remaining width.
        // With width 480 and height 40, x = 20 + 110 = 130, so about 51 s of 205 s, which is
        // inside the 45–57 range checked below.
        float x = bar.getHeight() / 2f + (bar.getWidth() - bar.getHeight()) / 4f;
        touch(bar, x, 1, MotionEvent.ACTION_DOWN);
        String time = popupText();
        touch(bar, x, 1, MotionEvent.ACTION_UP);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(popupText());
        assertEquals(VideoPlayerActivity.secondToString(positionSecs()), time);
        assertTrue(positionSecs() > 45 && positionSecs() < 57);
        idle(1);
        // The label shows the time left, which is 205 s minus the position.
        assertEquals(VideoPlayerActivity.secondToString(205 - positionSecs()), text(R.id.progress_time_text));
        // volume: a drag up raises it, the key lowers it
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        touch(video, 100, 300, MotionEvent.ACTION_DOWN);
        // A 100-pixel drag upward raises the volume by one step, from 7 to 8.
        touch(video, 100, 200, MotionEvent.ACTION_MOVE);
        touch(video, 100, 200, MotionEvent.ACTION_UP);
        assertEquals(8, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(shown(R.id.layout_sound));
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // once laid out, a redraw of the unchanged volume bar draws all of it again
        shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        View sound = player.findViewById(R.id.sound_bar);
        // Drawing twice with the value unchanged must issue the same number of bitmap draws.
        assertEquals(bitmapsDrawn(sound), bitmapsDrawn(sound));
        idle(2);
        assertFalse(shown(R.id.layout_sound));
        // Rotates to landscape; the activity must then enter full-screen mode.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        assertTrue((player.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
    }

    @Test
    public void playsPlaylistsInOrderShuffledOrFromTheGalleries() throws Exception {
        subscribe();
        openMain(MainActivity.FRAGMENT_CHART, null);
        awaitView(2111);
        List<Integer> chart = new ArrayList<Integer>();
        ListView list = (ListView) main.findViewById(R.id.list_view);
        for (int i = 0; i < list.getCount(); i++) {
            chart.add(((MusicInfo) list.getItemAtPosition(i)).id);
        }
        main.findViewById(R.id.shuffle).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The class loader is set so that the MusicInfo parcelable in the extras can be
        // unmarshalled.
        intent.setExtrasClassLoader(MusicInfo.class.getClassLoader());
        int first = ((MusicInfo) intent.getParcelableExtra("short_content_info_video_key")).id;
        startPlayer(intent);
        awaitPlaying(first + "-MP4-SHQ");
        List<Integer> playlist = new ArrayList<Integer>();
        for (int i = 0; i < chart.size(); i++) {
            playlist.add(gallery(R.id.gallery_vertical_playlist, i).id);
        }
        assertEquals(new TreeSet<Integer>(chart), new TreeSet<Integer>(playlist));
        // The shuffled playlist holds the same ids as the chart, but not in the same order.
        assertNotEquals(chart, playlist);
        int n = playlist.size();
        int at = playlist.indexOf(first);
        click(R.id.button_next);
        awaitPlaying(playlist.get((at + 1) % n) + "-MP4-SHQ");
        click(R.id.button_previous);
        awaitPlaying(playlist.get(at) + "-MP4-SHQ");
        click(R.id.button_previous);
        // Indices wrap around: with n = 10 and at = 0, previous goes to position 9.
        awaitPlaying(playlist.get((at + n - 1) % n) + "-MP4-SHQ");
        // it ends: the next one
        awaitPlaying(playlist.get(at) + "-MP4-SHQ");
        pick(R.id.gallery_vertical_playlist, (at + 3) % n);
        awaitPlaying(playlist.get((at + 3) % n) + "-MP4-SHQ");
        // a reply with no items: next and previous find nothing to play
        viewMessages.clear();
        // Feeds the player an empty list as view message 2111; next and previous must then leave
        // the current video playing.
        Presenter.getInst().sendViewMessage(2111, new ArrayList<MusicInfo>());
        click(R.id.button_next);
        click(R.id.button_previous);
        awaitView(3001);
        awaitPlaying(playlist.get((at + 3) % n) + "-MP4-SHQ");
        // the recommendations are the server's related videos; one of them leaves the playlist
        MusicInfo related = gallery(R.id.gallery_vertical_recommendations, 0);
        // The recommendations request carries the current item's id.
        assertTrue(requests().contains("CurrentB2bItemId=" + playlist.get((at + 3) % n)));
        pick(R.id.gallery_vertical_recommendations, 0);
        awaitPlaying(related.id + "-MP4-SHQ");
        assertEquals(related.getMusicArtistName(), text(R.id.label_playlist));
    }

    @Test
    public void qualityIsChosenHdOnlyWhenPaidAndStepsDownOnErrors() throws Exception {
        // Setting this data source throws, so the player must fall back to another format.
        ShadowMediaPlayer.addException(DataSource.toDataSource(server.baseUrl() + "files/1008-MP4-SHQ.mp4"),
                new IOException("broken file"));
        openFromChart(0);
        awaitPlaying("adv-9001-MP4-lo");
        awaitPlaying("1008-MP4-hi");
        idle(20);
        click(R.id.pleer_quality_video);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Arrays.asList("HD 720", "Хорошее", "Высокое", "Среднее", "Низкое").toString(),
                Arrays.asList(shadowOf(dialog).getItems()).toString());
        // Position 2 is the quality checked for an unpaid user.
        assertEquals(2, dialog.getListView().getCheckedItemPosition());
        shadowOf(dialog).clickOnItem(0);
        // Without a subscription, choosing HD opens the purchase dialog, and the current file
        // keeps playing.
        assertTrue(ShadowDialog.getLatestDialog() instanceof BuyFvodDialog);
        assertEquals("1008-MP4-hi", playing());
        int at = positionSecs();
        click(R.id.pleer_quality_video);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        awaitPlaying("1008-MP4-lo");
        // The switch to the lower format resumes at the position reached, not from the start.
        assertTrue(positionSecs() >= at);
    }

    @Test
    public void adsPlayWhenUnpaid() throws Exception {
        openFromChart(0);
        awaitPlaying("adv-9001-MP4-lo");
        idle(5);
        // After 5 s of the ad, the countdown reads 10 or 11 seconds.
        assertTrue(text(R.id.bottom_avd_text).matches("Реклама. Видео начнётся через 1[01] с"));
        assertTrue(shown(R.id.button_skip_ad));
        click(R.id.pleer_avd_owner);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.go_to_avd_owner_q), shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming opens the advertiser's click URL and pauses playback.
        assertEquals(server.baseUrl() + "click/9001", shadowOf(player).getNextStartedActivity().getDataString());
        assertNull(playing());
        returnToPlayer(true);
        assertEquals("adv-9001-MP4-lo", playing());
        click(R.id.btn_without_adv_port);
        assertEquals(MainActivity.FRAGMENT_VIP, shadowOf(player).getNextStartedActivity().getIntExtra(MainActivity.EXTRA_FRAGMENT, 0));
        returnToPlayer(true);
        click(R.id.button_skip_ad);
        awaitPlaying("1008-MP4-SHQ");
        // the midroll at the middle cannot be skipped; the video goes on from there
        awaitPlaying("adv-9002-MP4-lo");
        // the ad's time is not counted as watched
        long watched = watchedMs();
        idle(2);
        Thread.sleep(20);
        assertFalse(shown(R.id.button_skip_ad));
        assertEquals(watched, watchedMs());
        awaitPlaying("1008-MP4-SHQ");
        // Playback resumes where the midroll interrupted the video.
        assertEquals(102, positionSecs());
        // the postroll at the credits
        awaitPlaying("adv-9004-MP4-lo");
        awaitPlaying("1008-MP4-SHQ");
        assertEquals(190, positionSecs());
    }

    @Test
    public void noAdsAndHdWithSubscription() throws Exception {
        subscribe();
        openFromChart(0);
        awaitPlaying("1008-MP4-SHQ");
        // Two minutes of playback would have reached any ad breaks an unpaid user gets.
        idle(120);
        click(R.id.pleer_quality_video);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        awaitPlaying("1008-MP4-HD720");
        assertFalse(requests().contains("/adv/"));
    }

    @Test
    public void likesSharesAndAddsToChannels() throws Exception {
        openFromChart(0);
        awaitPlaying("adv-9001-MP4-lo");
        assertEquals("301", text(R.id.button_like));
        click(R.id.button_like);
        // Liking without a user opens the login screen.
        assertEquals(MainActivity.FRAGMENT_LOGIN, shadowOf(player).getNextStartedActivity().getIntExtra(MainActivity.EXTRA_FRAGMENT, 0));
        returnToPlayer(true);
        // shared without a login: the chooser, over the player
        click(R.id.button_share);
        Intent chooser = shadowOf(player).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_SUBJECT).contains("«Звёздная пыль»"));
        // The chooser only covers the player, so the player is paused but not stopped.
        returnToPlayer(false);
        login();
        viewMessages.clear();
        click(R.id.button_like);
        awaitView(2171);
        // A signed-in like raises the count from 301 to 302.
        assertEquals("302", text(R.id.button_like));
        // the user has no channel: a new one is made with the video
        viewMessages.clear();
        click(R.id.button_add_to_channel);
        awaitView(2116);
        Dialog create = ShadowDialog.getLatestDialog();
        assertTrue(create instanceof NewChannelDialog);
        ((EditText) create.findViewById(R.id.name)).setText("Любимое");
        create.findViewById(R.id.button_ok).performClick();
        awaitView(2146);
        assertEquals(app.getString(R.string.toast_channel_created), ShadowToast.getTextOfLatestToast());
        // shared with a login: share, or place into a channel, where the video already is
        viewMessages.clear();
        click(R.id.button_share);
        ActionsDialog actions = (ActionsDialog) ShadowDialog.getLatestDialog();
        ((ListView) actions.findViewById(R.id.list)).performItemClick(null, 1, 1);
        awaitView(2116);
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list)).performItemClick(null, 0, 0);
        awaitView(2147);
        assertEquals(app.getString(R.string.video_already_added, "Любимое"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playsDownloadedVideoOffline() throws Exception {
        User user = login();
        File local = new File(app.getExternalFilesDir(null), "1008-MP4-hi");
        // A one-byte file exists at the path that the download row names.
        Files.write(local.toPath(), new byte[]{0});
        // what the download job leaves: the local channel and the row of the downloaded file
        IviDownloadManager.getInstance().addLocalChannelIfNotExist(user.id, app.getString(R.string.default_downloads_channel_title), null);
        DownloadInfo row = new DownloadInfo();
        row.file = new IviFile();
        row.file.url = local.getPath();
        row.file.content_format = IviFile.MP4_HI;
        row.file.isLocalStorage = true;
        row.contentInfo = Requester.getContentInfo(1008);
        row.userId = user.id;
        row.downloadRequestId = user.id;
        row.setDownloadStatus(DownloadInfo.STATUS_DOWNLOADED);
        Database.getInstance().insertDownloadInfo(row);
        // The local path is registered as 205 s media named "local 1008", so playing() tells it
        // apart from the server's files.
        media(DataSource.toDataSource(local.getPath()), "local 1008", 205);
        offline();
        Bundle args = new Bundle();
        // The user-channel screen opens on the user's local downloads channel.
        args.putParcelable("param_channel", Database.getInstance().getLocalChannel(user.id));
        openMain(MainActivity.FRAGMENT_USER_CHANNEL, args);
        awaitView(2156);
        ((ListView) main.findViewById(R.id.list_view)).performItemClick(null, 0, 0);
        startPlayer(shadowOf(main).getNextStartedActivity());
        awaitPlaying("local 1008");
        assertEquals("Звёздная пыль", title(0));
    }

    @Test
    public void unknownVideoAndNetworkErrorShowTheirErrors() throws Exception {
        // as a promo opens a video by its id: one the server does not know
        MusicInfo info = new MusicInfo();
        // An id the server does not know; needreload makes the player load the video from the
        // server.
        info.id = 999999;
        info.needreload = true;
        Intent intent = new Intent(app, IviVideoPlayerActivity.class);
        VideoUtils.prepareIntent(intent, info, null);
        startPlayer(intent);
        awaitView(3002);
        assertEquals(app.getString(R.string.error_2001), errorShown());
        assertFalse(shown(R.id.loader_video));
        // Closed here so the second player starts fresh, and the dialogs are reset so that the
        // latest dialog is the new one.
        closePlayer();
        ShadowAlertDialog.reset();
        // a known one while the network is gone
        offline();
        info.id = 1008;
        intent = new Intent(app, IviVideoPlayerActivity.class);
        VideoUtils.prepareIntent(intent, info, null);
        startPlayer(intent);
        awaitView(3002);
        assertEquals(app.getString(R.string.error_2001), errorShown());
        assertFalse(shown(R.id.label_recommendations));
        // error 1005 with a nonzero error uid has its second message
        new ErrorHandler(player, true).onError(1005, 1, 0, null);
        // Code 1005 with a nonzero second argument shows the error_1005_2 message.
        assertEquals(app.getString(R.string.error_1005_2), errorShown());
    }

    @Test
    public void seekBarKeepsTheSharedStrip() throws Exception {
        SeekBarCustom bar = new SeekBarCustom(app);
        bar.layout(0, 0, 120, 20);
        Canvas canvas = new Canvas(Bitmap.createBitmap(120, 20, Bitmap.Config.ARGB_8888));
        Field source = SeekBarCustom.class.getDeclaredField("seekProgressCenter");
        source.setAccessible(true);
        // A static field, read with a null receiver, holding the strip bitmap that every seek bar
        // draws.
        Bitmap strip = (Bitmap) source.get(null);
        // a progress as wide as the strip itself, then a wider one
        bar.setProgress(strip.getWidth());
        bar.draw(canvas);
        bar.setProgress(50);
        bar.draw(canvas);
        assertFalse(strip.isRecycled());
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    public void tabletSplitsThePlaylistInPortrait() throws Exception {
        subscribe();
        // as a promo opens it: the playlist is the video's genre
        MusicInfo info = new MusicInfo();
        info.id = 1008;
        info.needreload = true;
        Intent intent = new Intent(app, IviVideoPlayerActivity.class);
        VideoUtils.prepareIntent(intent, info, null);
        startPlayer(intent);
        awaitPlaying("1008-MP4-SHQ");
        int n = ((AdapterView<?>) player.findViewById(R.id.gallery)).getAdapter().getCount();
        assertTrue(n > 1);
        RuntimeEnvironment.setQualifiers("+port");
        controller.configurationChange();
        AdapterView<?> second = (AdapterView<?>) player.findViewById(R.id.gallery_vertical_playlist2);
        assertEquals(n / 2, ((AdapterView<?>) player.findViewById(R.id.gallery_vertical_playlist)).getAdapter().getCount());
        // The first half gets n / 2 items and the second the rest: with n = 7, that is 3 and 4.
        assertEquals(n - n / 2, second.getAdapter().getCount());
        // a half emptied while it shows tells its gallery
        final boolean[] told = {false};
        second.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                told[0] = true;
            }
        });
        ((WatchElseAdapter) second.getAdapter()).setSecondHalfOfData(null);
        // Emptying the second half must notify the observers of that gallery's adapter.
        assertTrue(told[0]);
    }
}
