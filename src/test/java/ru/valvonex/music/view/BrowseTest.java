/*
 * Exercises browsing in MainActivity under Robolectric against the test server: the promo pager
 * with its audit and click pixels, the chart, novelty and genre screens, user channels, offline
 * behaviour and the artists tabs. Tests begin with start or openArtists, which return only after
 * message 2101, then drive views and wait for view messages, toasts or started-activity intents.
 * The player is never run; the intent that would start it is read instead. Sign-in goes straight
 * through Requester.register, and server() calls the API as another device of the same user to
 * seed or inspect state. Connectivity is set on the ConnectivityManager shadow and announced by
 * broadcasting CONNECTIVITY_ACTION.
 */
package ru.valvonex.music.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.RecognizerIntent;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TabHost;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import ru.valvonex.client.view.widget.images.loader.BaseAsyncImageView;
import ru.valvonex.framework.model.UserController;
import ru.valvonex.framework.model.value.IviFile;
import ru.valvonex.framework.model.value.Promo;
import ru.valvonex.music.R;
import ru.valvonex.music.ServerTestCase;
import ru.valvonex.music.media.IviVideoPlayerActivity;
import ru.valvonex.music.model.Database;
import ru.valvonex.music.model.Requester;
import ru.valvonex.music.model.download.DownloadInfo;
import ru.valvonex.music.model.value.MusicInfo;
import ru.valvonex.music.model.value.Person;
import ru.valvonex.music.model.value.PlayListScheme;
import ru.valvonex.music.view.adapter.ArtistsAdapter;
import ru.valvonex.music.view.adapter.PromoPagerAdapter;
import ru.valvonex.music.view.dialogs.SaveChannelDialog;
import ru.valvonex.music.view.widget.MenuChannelItem;
import ru.valvonex.music.view.widget.MenuItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Browsing (issue 5): main page, channel lists, artists, as MainActivity opens them. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest extends ServerTestCase {

    /**
     * Set in start; closeApp pauses, stops and destroys it after the test.
     */
    private ActivityController<MainActivity> controller;

    /** The activity leaves the message bus, so it cannot answer the next test's messages. */
    @After
    public void closeApp() {
        controller.pause().stop().destroy();
    }

    @Test
    public void promoPagerPagesEveryFiveSecondsUnlessTouchedAndSendsAudits() throws Exception {
        // Pixel counts are taken before start, since earlier tests on the same server may already
        // have logged some.
        long first = count(server.audits(), "/pixel/promo/1");
        long second = count(server.audits(), "/pixel/promo/2");
        MainActivity a = start();
        assertEquals("Звёздная пыль", text(a, R.id.promo_title));
        assertEquals("Новый клип Марка Светлова", text(a, R.id.promo_artist));
        waitFor(() -> count(server.audits(), "/pixel/promo/1") > first);
        // The screen is drawn 100 ms at a time until the title changes or 6 seconds pass; the
        // second promo must be shown by then.
        for (int ms = 0; ms < 6000 && "Звёздная пыль".equals(text(a, R.id.promo_title)); ms += 100) {
            frames(a, 100);
        }
        assertEquals("Neon Tide", text(a, R.id.promo_title));
        assertEquals("Летний хит DJ Kolibri", text(a, R.id.promo_artist));
        waitFor(() -> count(server.audits(), "/pixel/promo/2") > second);

        // A down and up touch on the activity must hold the pager: five more seconds of frames
        // leave the second promo in place.
        long now = SystemClock.uptimeMillis();
        a.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        a.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
        frames(a, 5000);
        assertEquals("Neon Tide", text(a, R.id.promo_title));
    }

    @Test
    public void promoTapOpensItsVideoOrItsLink() throws Exception {
        long clicks = count(server.requests(), "/click/promo5");
        MainActivity a = start();
        promoView(a, "1").performClick();
        assertEquals(1008, played(a).id);

        ((ViewPager) a.findViewById(R.id.paged_view_promo)).setCurrentItem(5, false);
        idle();
        promoView(a, "5").performClick();
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent link = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://partner.example/festival", link.getDataString());
        // The click pixel count is compared with the one taken before start, so exactly one click
        // request was made.
        assertEquals(clicks + 1, count(server.requests(), "/click/promo5"));

        // A link over https is followed as well, not taken for the promo's content.
        Promo festival = (Promo) promoView(a, "5").getTag();
        festival.link = "https://127.0.0.1:1/click/promo5";
        promoView(a, "5").performClick();
        idle();
        assertNull(shadowOf(a).getNextStartedActivity());

        // New promos replace the pages made for the old ones.
        ViewPager pager = (ViewPager) a.findViewById(R.id.paged_view_promo);
        pager.setCurrentItem(1, false);
        idle();
        ((PromoPagerAdapter) pager.getAdapter()).setData(Arrays.asList((Promo) promoView(a, "2").getTag(), (Promo) promoView(a, "1").getTag()));
        idle();
        assertNull(promoView(a, "5"));
    }

    @Test
    public void chartAndNoveltyPostersOpenThoseScreens() throws Exception {
        MainActivity a = start();
        openChart(a);
        assertEquals(MainActivity.FRAGMENT_CHART, currentScreen(a));
        // The chart screen must list 12 videos, the first being the one the first promo also
        // plays.
        assertEquals(12, list(a).getCount());
        assertEquals("Звёздная пыль", rowTitle(a, 0));

        // Back returns to the main page before the novelty poster is clicked.
        a.onBackPressed();
        a.findViewById(R.id.novelty_view).performClick();
        awaitView(2106);
        assertEquals(MainActivity.FRAGMENT_NOVELTY, currentScreen(a));
        assertEquals("Live at the Pier", rowTitle(a, 0));
    }

    @Test
    public void genreStripAndGenreChannelsOpenGenreChannel() throws Exception {
        MainActivity a = start();
        genreButton(a.findViewById(R.id.genres_view), "Шансон").performClick();
        assertEquals(MainActivity.FRAGMENT_GENRE_CHANNEL, currentScreen(a));
        // The two routes are told apart by arg1 of message 2126: 25 after the strip's button and
        // 157 after the first cell of the genre grid.
        assertEquals(25, awaitView(2126).arg1);
        assertEquals("Дорога домой", rowTitle(a, 0));

        openFromMainMenu(a, MainActivity.FRAGMENT_GENRE_CHANNELS);
        clickRow((AbsListView) a.findViewById(R.id.grid_view), 0);
        assertEquals(MainActivity.FRAGMENT_GENRE_CHANNEL, currentScreen(a));
        assertEquals(157, awaitView(2126).arg1);
    }

    @Test
    public void createChannelOpensWizardWhenSignedInAndLoginOtherwise() throws Exception {
        MainActivity a = start();
        // Without a user the create button leads to login; after signIn and back it must open the
        // new-channel screen.
        a.findViewById(R.id.button_create_channel).performClick();
        assertEquals(MainActivity.FRAGMENT_LOGIN, currentScreen(a));

        signIn();
        a.onBackPressed();
        a.findViewById(R.id.button_create_channel).performClick();
        assertEquals(MainActivity.FRAGMENT_NEW_CHANNEL, currentScreen(a));
    }

    @Test
    public void offlineMainPageShowsCapAndReloadsWhenConnectionIsBack() throws Exception {
        // Offline is set before start, so the main page is built without a network and must show
        // the promo cap.
        setOnline(false);
        MainActivity a = start();
        View cap = a.findViewById(R.id.promo_cap);
        assertEquals(View.VISIBLE, cap.getVisibility());

        setOnline(true);
        // Restoring the network alone is not noticed; after the broadcast the cap must hide and
        // the main page load again with 2101.
        a.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        awaitView(2180);
        assertEquals(View.GONE, cap.getVisibility());
        awaitView(2101);
    }

    @Test
    public void channelPlaysFirstRandomOrTappedVideoWithTheChannelAsPlaylist() throws Exception {
        MainActivity a = start();
        openChart(a);
        // Watch must play the first row, 1008, with the channel as playlist: its name, a scheme
        // with message codes 2110 and 2111, and shuffle off.
        a.findViewById(R.id.button_watch_channel).performClick();
        Intent watch = shadowOf(a).peekNextStartedActivity();
        assertEquals(1008, played(a).id);
        assertEquals("Хит-парад", watch.getStringExtra("EXTRA_PLAYLIST_NAME"));
        PlayListScheme scheme = watch.getParcelableExtra("EXTRA_PLAYLIST_SCHEME");
        assertEquals(2110, scheme.sendMsg);
        assertEquals(2111, scheme.receiveMsg);
        assertFalse(watch.getBooleanExtra("EXTRA_SHUFFLE", true));

        // Shuffle starts the player with EXTRA_SHUFFLE set, so the video played may be any of the
        // chart's 12 ids.
        a.findViewById(R.id.shuffle).performClick();
        assertTrue(shadowOf(a).peekNextStartedActivity().getBooleanExtra("EXTRA_SHUFFLE", false));
        assertTrue(Arrays.asList(1008, 1018, 1004, 1022, 1001, 1012, 1006, 1023, 1009, 1019, 1030, 1014)
                .contains(played(a).id));

        // Row 3 plays its own video: in the chart order 1008, 1018, 1004, 1022 that is 1022.
        clickRow(list(a), 3);
        assertEquals(1022, played(a).id);
    }

    @Test
    public void saveAsMakesUserChannelThatOpensFromChannelMenu() throws Exception {
        signIn();
        MainActivity a = start();
        openChart(a);
        a.findViewById(R.id.save_as).performClick();
        idle();
        ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag(SaveChannelDialog.TAG)).getView()
                .findViewById(R.id.button_ok).performClick();
        awaitView(2146);
        assertEquals("Канал сохранён", ShadowToast.getTextOfLatestToast());

        // The saved channel must open from the channel menu with the same 12 videos in the same
        // order.
        openChannelFromMenu(a, "Хит-парад");
        assertEquals(MainActivity.FRAGMENT_USER_CHANNEL, currentScreen(a));
        awaitView(2156);
        assertEquals(12, list(a).getCount());
        assertEquals("Звёздная пыль", rowTitle(a, 0));
    }

    @Test
    public void rowAddButtonPutsItsVideoIntoChannel() throws Exception {
        signIn();
        // The channel Mix is created on the server first, so the add dialog has a channel to
        // offer.
        String id = new JSONObject(server("music/user/channel/add?title=Mix&session=" + session())).getString("channel_id");
        MainActivity a = start();
        openChart(a);
        // Child 2 of the chart list is the third video, 1004, which the server's channel must
        // contain afterwards.
        list(a).getChildAt(2).findViewById(R.id.button_add).performClick();
        awaitView(2116);
        // Row 0 of the dialog's list is the channel to add to.
        clickRow((AbsListView) ShadowDialog.getLatestDialog().findViewById(R.id.list), 0);
        awaitView(2147);
        assertEquals("Клип добавлен в канал", ShadowToast.getTextOfLatestToast());
        assertTrue(server("music/user/channel?id=" + id + "&session=" + session()).contains("\"id\":1004"));
    }

    @Test
    public void offlineOnlyDownloadedVideosPlayAndTheListSaysItIsOffline() throws Exception {
        signIn();
        // A download record for video 1008, backed by a real temporary file and marked as local
        // storage, for the signed-in user.
        DownloadInfo download = new DownloadInfo();
        download.file = new IviFile();
        download.file.url = File.createTempFile("clip", ".mp4").getPath();
        download.file.isLocalStorage = true;
        download.contentInfo = new MusicInfo();
        download.contentInfo.id = 1008;
        download.userId = UserController.getInstance().getCurrentUser().id;
        Database.getInstance().insertDownloadInfo(download);
        MainActivity a = start();
        openChart(a);

        // Offline without a broadcast: row 1, never downloaded, must start nothing, while row 0,
        // the downloaded 1008, still plays.
        setOnline(false);
        clickRow(list(a), 1);
        assertNull(shadowOf(a).getNextStartedActivity());
        clickRow(list(a), 0);
        assertEquals(1008, played(a).id);

        // After the broadcast the list must be hidden behind the offline message.
        a.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        awaitView(2181);
        assertEquals(View.GONE, list(a).getVisibility());
        assertEquals(a.getString(R.string.channel_offline_mode), message(a, R.id.fragment_container));
    }

    @Test
    public void allArtistsTabPagesTwentyAtATimeAsTheListScrolls() throws Exception {
        // Counts are taken before opening because the request log is shared; opening the tab must
        // ask again for the first page, 0 to 19.
        long firstPages = requests("from=0&to=19");
        MainActivity a = openArtists();
        assertTrue(requests("from=0&to=19") > firstPages);
        assertEquals(13, artists(a, R.id.tab_left).getCount());
        idle();
        long secondPages = requests("from=20&to=39");
        // Selecting row 12, the last of the 13, moves the list to its end, which must request the
        // second page, 20 to 39.
        artists(a, R.id.tab_left).setSelection(12);
        waitFor(() -> requests("from=20&to=39") > secondPages);
        awaitArtists(a, R.id.tab_left, 13);
    }

    @Test
    public void typedOrSpokenQuerySearchesArtistsAndNoMatchShowsEmptyView() throws Exception {
        MainActivity a = openArtists();
        // Setting text on the left tab's search field filters the all-artists list; awaitArtists
        // also requires the adapter to have finished loading.
        field(a, R.id.tab_left).setText("зор");
        awaitArtists(a, R.id.tab_left, 1);
        assertEquals("Ася Зорина", artist(a, R.id.tab_left, 0).name);

        field(a, R.id.tab_left).setText("никого");
        awaitArtists(a, R.id.tab_left, 0);
        assertEquals(a.getString(R.string.empty_list), message(a, R.id.tab_left));

        // The voice button starts a speech recognizer for a result; the first of the returned
        // phrases must become the query.
        a.findViewById(R.id.tab_left).findViewById(R.id.search_button_voice).performClick();
        Intent voice = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, voice.getAction());
        shadowOf(a).receiveResult(voice, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
                RecognizerIntent.EXTRA_RESULTS, new ArrayList<String>(Arrays.asList("glass", "class"))));
        assertEquals("glass", field(a, R.id.tab_left).getText().toString());
        awaitArtists(a, R.id.tab_left, 1);
        assertEquals("Glass Harbor", artist(a, R.id.tab_left, 0).name);
    }

    @Test
    public void favouriteTabNeedsLoginAndListsTheServersFavourites() throws Exception {
        MainActivity a = openArtists();
        ((TabHost) a.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        assertEquals(MainActivity.FRAGMENT_LOGIN, currentScreen(a));

        signIn();
        // Person 4 is made a favourite on the server as another device would, so the tab must list
        // that one artist.
        server("music/user/artists/favourite/add?person_id=4&session=" + session());
        a.onBackPressed();
        ((TabHost) a.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        awaitArtists(a, R.id.tab_right, 1);
        assertEquals("Glass Harbor", artist(a, R.id.tab_right, 0).name);

        setOnline(false);
        a.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        awaitView(2181);
        assertEquals(a.getString(R.string.channel_offline_mode), message(a, R.id.tab_right));
        setOnline(true);
        // Messages from the offline round are cleared so the next wait matches only the 2121
        // caused by the refresh.
        viewMessages.clear();
        a.findViewById(R.id.tab_right).findViewById(R.id.button_refresh).performClick();
        awaitView(2121);
        assertEquals(1, artists(a, R.id.tab_right).getCount());
        assertEquals("Glass Harbor", artist(a, R.id.tab_right, 0).name);
    }

    @Test
    public void artistRowLikesAndOpensArtistChannelWithAvatarAndLikeButton() throws Exception {
        signIn();
        MainActivity a = openArtists();
        // Child 3's like button must toggle person 4 on the server in both directions.
        likeAndUnlike(artists(a, R.id.tab_left).getChildAt(3).findViewById(R.id.button_like), 4);
        clickRow(artists(a, R.id.tab_left), 2);
        assertEquals(MainActivity.FRAGMENT_ARTIST_CHANNEL, currentScreen(a));
        assertEquals(3, awaitView(2131).arg1);
        assertEquals(4, list(a).getCount());
        // The avatar's private mUrl must be img/p3.png on the test server.
        Field url = BaseAsyncImageView.class.getDeclaredField("mUrl");
        url.setAccessible(true);
        assertEquals(server.baseUrl() + "img/p3.png", url.get(a.findViewById(R.id.artist_avatar)));
        likeAndUnlike(a.findViewById(R.id.button_like_artist), 3);
    }

    @Test
    public void loaderRowCannotBeTappedAndEachTabKeepsItsOwnQuery() throws Exception {
        signIn();
        MainActivity a = openArtists();
        field(a, R.id.tab_left).setText("зор");
        AbsListView all = artists(a, R.id.tab_left);
        // measure and layout are forced so the rows get a height and a touch at the middle of the
        // first one lands on it.
        all.measure(View.MeasureSpec.makeMeasureSpec(all.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(all.getHeight(), View.MeasureSpec.EXACTLY));
        all.layout(all.getLeft(), all.getTop(), all.getRight(), all.getBottom());
        assertEquals(1, all.getCount());
        // Right after setText the single row is expected to be the loader; tapping its middle must
        // leave the artists screen open once loading ends.
        float y = all.getChildAt(0).getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        all.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, y, 0));
        all.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(200, TimeUnit.MILLISECONDS);
        awaitArtists(a, R.id.tab_left, 1);
        assertEquals(MainActivity.FRAGMENT_ARTISTS, currentScreen(a));

        // Opening an artist and coming back keeps the left tab's query, while the right tab's
        // field stays empty.
        clickRow(all, 0);
        a.onBackPressed();
        assertEquals("зор", field(a, R.id.tab_left).getText().toString());
        ((TabHost) a.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        assertEquals("", field(a, R.id.tab_right).getText().toString());
    }

    @Test
    @Config(qualifiers = "w600dp-h720dp-port")
    public void tabletGenreButtonsShrinkToFitAndArtistRowStandsForItsFirstArtist() throws Exception {
        // Under a 600dp-wide portrait configuration the tablet genre view must hold 17 buttons,
        // each ending within its height.
        MainActivity a = start();
        idle();
        ViewGroup genres = (ViewGroup) a.findViewById(R.id.genres_tablet_view);
        assertEquals(17, genres.getChildCount());
        for (int i = 0; i < genres.getChildCount(); i++) {
            assertTrue(genres.getChildAt(i).getBottom() <= genres.getHeight());
        }
        genreButton(genres, "Шансон").performClick();
        assertEquals(25, awaitView(2126).arg1);

        openFromMainMenu(a, MainActivity.FRAGMENT_ARTISTS);
        awaitArtists(a, R.id.tab_left, 7);
        // On this layout row 1 must open the same channel, arg1 3, that row 2 opens on the phone
        // layout.
        clickRow(artists(a, R.id.tab_left), 1);
        assertEquals(3, awaitView(2131).arg1);
    }

    @Test
    public void serverErrorShowsErrorViewAndEmptyChannelShowsEmptyView() throws Exception {
        signIn();
        // Empty has no videos; Gone holds 1001 and is deleted on the server after the app has
        // listed it, so opening it must end with message 1.
        server("music/user/channel/add?title=Empty&session=" + session());
        String gone = new JSONObject(server("music/user/channel/add?title=Gone&video_id=1001&session=" + session()))
                .getString("channel_id");
        MainActivity a = start();
        openChannelFromMenu(a, "Empty");
        awaitView(2156);
        assertEquals(a.getString(R.string.empty_list), message(a, R.id.fragment_container));
        server("music/user/channel/delete?id=" + gone + "&session=" + session());

        openChannelFromMenu(a, "Gone");
        awaitView(1);
        assertEquals(a.getString(R.string.error_load_data), message(a, R.id.fragment_container));
        // After that failure the progress loader must be hidden.
        assertEquals(View.GONE, a.findViewById(R.id.progress_loader).getVisibility());
    }

    private MainActivity start() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Five seconds of main looper time run the posted start-up work; waiting for 2101 then
        // ensures the main page has loaded.
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
        awaitView(2101);
        return controller.get();
    }

    private MainActivity openArtists() throws Exception {
        MainActivity a = start();
        openFromMainMenu(a, MainActivity.FRAGMENT_ARTISTS);
        awaitView(2121);
        return a;
    }

    private void openChart(MainActivity a) throws Exception {
        a.findViewById(R.id.chart_view).performClick();
        awaitView(2111);
    }

    private void likeAndUnlike(View like, int personId) throws Exception {
        // Each like must flip the selection at once and, after 2135, show in the server's
        // favourites. The trailing comma keeps person 4 from also matching 40.
        String favourite = "\"id\":" + personId + ",";
        like.performClick();
        assertTrue(like.isSelected());
        awaitView(2135);
        assertTrue(server("music/user/artists/favourite?session=" + session()).contains(favourite));
        like.performClick();
        assertFalse(like.isSelected());
        awaitView(2135);
        assertFalse(server("music/user/artists/favourite?session=" + session()).contains(favourite));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets ms pass with the screen drawn every 100 ms, as frames would draw it. */
    private static void frames(MainActivity a, int ms) {
        // ms is used in 100 ms steps from zero, so 6000 gives 60 draws and 150 would give two;
        // every draw covers the whole decor view.
        View screen = a.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        for (int t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            screen.draw(new Canvas(bitmap));
        }
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls every 20 ms of real time, idling the main looper between checks, and fails after
        // 20 seconds.
        for (long deadline = System.currentTimeMillis() + 20000; !condition.call(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out");
            }
            idle();
        }
    }

    /** The video of the player started (the player is not run here). */
    private static MusicInfo played(MainActivity a) {
        // getNextStartedActivity removes the intent it returns, so each call reads the next
        // started activity; the video is the extra the player reads.
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(IviVideoPlayerActivity.class.getName(), intent.getComponent().getClassName());
        return intent.getParcelableExtra("short_content_info_video_key");
    }

    private static String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The text of the screen's offline, error or empty message, which must be showing. */
    private static String message(MainActivity a, int screen) {
        // offline_view carries the offline, error and empty texts alike; its label is read only
        // after checking it is visible.
        View view = a.findViewById(screen).findViewById(R.id.offline_view);
        assertEquals(View.VISIBLE, view.getVisibility());
        return ((TextView) view.findViewById(R.id.label)).getText().toString();
    }

    private static View promoView(MainActivity a, String promoId) {
        // Matches the Promo in a view's tag by id; returns null when no page for that promo
        // exists.
        return find(a.findViewById(R.id.paged_view_promo), v -> v.getTag() instanceof Promo && promoId.equals(((Promo) v.getTag()).id));
    }

    /** The first view in the tree under root that passes the test. */
    private static View find(View root, Predicate<View> test) {
        // Depth-first and in tree order, root before its children, so the first match in that
        // order is returned.
        if (test.test(root)) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), test);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static View genreButton(View strip, String genre) {
        return find(strip, v -> v instanceof TextView && genre.equals(((TextView) v).getText().toString()));
    }

    private static AbsListView list(MainActivity a) {
        return (AbsListView) a.findViewById(R.id.fragment_container).findViewById(R.id.list_view);
    }

    private static String rowTitle(MainActivity a, int position) {
        return ((MusicInfo) list(a).getItemAtPosition(position)).title;
    }

    private static void clickRow(AbsListView list, int position) {
        // The child index is the position minus the first visible position, so only rows on screen
        // can be clicked: with row 5 first visible, position 7 is child 2.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
        idle();
    }

    private static AbsListView menu(MainActivity a, int id) {
        // Returns the first AbsListView under the given container, whatever wraps it.
        return (AbsListView) find(a.findViewById(id), v -> v instanceof AbsListView);
    }

    private static void openFromMainMenu(MainActivity a, int screen) throws Exception {
        AbsListView menu = menu(a, R.id.main_menu);
        // Clicks every row attached to the screen, not only the first, then asserts the screen
        // opened.
        for (int i = 0; i < menu.getCount(); i++) {
            Object item = menu.getItemAtPosition(i);
            if (item instanceof MenuItem && ((MenuItem) item).getAttachedFragment() == screen) {
                clickRow(menu, i);
            }
        }
        assertEquals(screen, currentScreen(a));
    }

    private static void openChannelFromMenu(MainActivity a, String title) throws Exception {
        AbsListView menu = menu(a, R.id.context_menu);
        // A one-element array lets the lambda store the row; the last matching row wins, and
        // polling repeats until the channel appears in the menu.
        int[] row = {-1};
        waitFor(() -> {
            for (int i = 0; i < menu.getCount(); i++) {
                Object item = menu.getItemAtPosition(i);
                row[0] = item instanceof MenuChannelItem && title.equals(((MenuChannelItem) item).channel.title) ? i : row[0];
            }
            return row[0] >= 0;
        });
        clickRow(menu, row[0]);
    }

    private static AbsListView artists(MainActivity a, int tab) {
        return (AbsListView) a.findViewById(tab).findViewById(R.id.list_view);
    }

    private static Person artist(MainActivity a, int tab, int position) {
        return (Person) artists(a, tab).getItemAtPosition(position);
    }

    private static TextView field(MainActivity a, int tab) {
        return (TextView) a.findViewById(tab).findViewById(R.id.search_input);
    }

    /** Waits until the tab's list has settled on count artists. */
    private static void awaitArtists(MainActivity a, int tab, int count) throws Exception {
        // Both conditions are needed, because the count can equal the target while a page is still
        // loading.
        waitFor(() -> !((ArtistsAdapter) artists(a, tab).getAdapter()).isLoading() && artists(a, tab).getCount() == count);
    }

    private static long count(List<String> log, String part) {
        return log.stream().filter(entry -> entry.contains(part)).count();
    }

    /** How many pages of all artists with these bounds were asked for. */
    private static long requests(String page) {
        // Counts log lines that start with the persons route followed by a space and contain the
        // bounds, such as from=20&to=39 for the second page.
        return server.requests().stream().filter(r -> r.startsWith("/mobileapi/persons/ ") && r.contains(page)).count();
    }

    private static void signIn() throws Exception {
        // nanoTime keeps the address unique; the registered user becomes current without any UI.
        String email = "browse" + System.nanoTime() + "@mail.ru";
        UserController.getInstance().setCurrentUser(Requester.register(email, "secret", false));
    }

    private static String session() {
        return UserController.getInstance().getCurrentUser().session;
    }

    /** A call to the server as another device of the same user would make it. */
    private static String server(String call) throws Exception {
        // A GET to mobileapi/call; the \A delimiter reads the whole body, and an empty body gives
        // an empty string instead of an exception.
        try (Scanner in = new Scanner(new URL(server.baseUrl() + "mobileapi/" + call).openStream(), "UTF-8")) {
            return in.useDelimiter("\\A").hasNext() ? in.next() : "";
        }
    }

    private static void setOnline(boolean online) {
        // Sets a connected Wi-Fi network or none as active; the app only learns of the change when
        // CONNECTIVITY_ACTION is broadcast.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }
}
