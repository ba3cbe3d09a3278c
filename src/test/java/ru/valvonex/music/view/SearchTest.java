/*
 * Robolectric tests that drive MainActivity's action-bar search through its views and check the
 * screen shown, the list rows, the started intents and the server's request log. Each test builds
 * its own activity with start and opens the bar with openBar. search types a query and presses
 * Done, and speak answers the recognizer the activity started. Both then hand over to loaded,
 * which keeps scrolling the search list to its end until no loading row stays at the bottom. The
 * server, its request log, awaitView and currentScreen come from ServerTestCase.
 */
package ru.valvonex.music.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.valvonex.framework.model.UserController;
import ru.valvonex.framework.model.value.User;
import ru.valvonex.music.R;
import ru.valvonex.music.ServerTestCase;
import ru.valvonex.music.media.IviVideoPlayerActivity;
import ru.valvonex.music.model.Requester;
import ru.valvonex.music.model.value.MusicInfo;
import ru.valvonex.music.model.value.Person;
import ru.valvonex.music.model.value.UserChannel;
import ru.valvonex.music.view.fragment.FragmentSearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The action-bar search, its suggestions, voice input and the search screen (16), against the
 * server replacement. The query "a" matches 9 artists and 23 videos of its data, so the search
 * screen loads two artist pages (the second empty) and three video pages (the last empty).
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTest extends ServerTestCase {

    @Test
    public void searchButtonOpensBarWithKeyboardAndBackClosesItFirst() throws Exception {
        MainActivity activity = start();
        ViewGroup bar = (ViewGroup) activity.findViewById(R.id.action_bar_container);
        // Clicking the search button adds the search bar to the action-bar container and returns
        // its input field.
        AutoCompleteTextView input = openBar(activity);

        // With the bar open the container holds two children, and the search bar is the second
        // one.
        assertEquals(2, bar.getChildCount());
        assertEquals(R.id.action_bar_search, bar.getChildAt(1).getId());
        assertTrue(input.hasFocus());
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The shadow input method manager tells whether the soft keyboard is shown.
        assertTrue(shadowOf(imm).isSoftInputVisible());

        // The first back press only closes the bar and hides the keyboard, so the activity stays
        // on the main screen. The second back press finishes it.
        activity.onBackPressed();
        assertNull(activity.findViewById(R.id.search_input));
        assertFalse(shadowOf(imm).isSoftInputVisible());
        assertEquals(MainActivity.FRAGMENT_MAIN, currentScreen(activity));
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void choosingSuggestionOpensThatVideoInPlayer() throws Exception {
        MainActivity activity = start();
        AutoCompleteTextView input = openBar(activity);
        // Setting the text starts the suggestion filter off the main thread.
        input.setText("Harbor");
        long deadline = System.currentTimeMillis() + 20000;
        // The loop polls for up to 20 seconds until the filter has filled the adapter. If the
        // deadline passes with no rows, the loop still exits and the assertions below fail.
        while (input.getAdapter().getCount() == 0 && System.currentTimeMillis() < deadline) {
            idle();
        }
        // Robolectric reports the activity window as gone, so the filter result does not open the
        // drop-down on its own as it does on a device.
        input.showDropDown();
        // The drop-down belongs to the application's most recent list popup window, and its list
        // view holds the suggestions.
        ListView suggestions = shadowOf(activity.getApplication()).getLatestListPopupWindow().getListView();
        // The row is built fresh with a null convertView. A suggestion row is a plain TextView.
        View row = suggestions.getAdapter().getView(0, null, suggestions);
        assertEquals("Harbor Lights", ((TextView) row).getText().toString());

        // The click carries the adapter's own id for position 0, as a real tap would.
        suggestions.performItemClick(row, 0, suggestions.getAdapter().getItemId(0));

        MusicInfo info = playedVideo(activity);
        assertEquals(1006, info.id);
        // The started video carries the needreload flag, and picking a suggestion removes the
        // search bar.
        assertTrue(info.needreload);
        assertNull(activity.findViewById(R.id.action_bar_search));
    }

    @Test
    public void doneShowsArtistsThenVideosPageByPageAndRowPlaysItsVideo() throws Exception {
        MainActivity activity = start();
        // The request log size is recorded before the search, so searchRequests counts only the
        // requests this search makes.
        int mark = server.requests().size();
        ListView list = search(activity, "a");

        assertEquals(MainActivity.FRAGMENT_SEARCH, currentScreen(activity));
        // 1 artists header, 9 artists, 1 videos header and 23 videos give 34 rows. No loading row
        // is counted, because loaded returns only after the last row stops being one.
        assertEquals(1 + 9 + 1 + 23, list.getAdapter().getCount());
        assertEquals("Артисты", rowText(list, 0));
        assertEquals("Ася Зорина", rowText(list, 1));
        // The videos header sits after the first header and the 9 artists, at position 1 + 9 = 10.
        assertEquals("Клипы", rowText(list, 10));
        assertEquals("Семь дорог", rowText(list, 11));
        // Pages are requested with from offsets in steps of 20. Each kind keeps being paged until
        // a page comes back short or empty.
        assertEquals(Arrays.asList("persons 0", "persons 20", "videos 0", "videos 20", "videos 40"),
                searchRequests(mark, "a"));

        // The list was scrolled to its end, so the rows now shown are recycled ones.
        shownRow(list, "Московский вечер").performClick();
        // The row for that video starts the player with video 1030.
        assertEquals(1030, playedVideo(activity).id);
    }

    @Test
    public void artistRowOpensChannelAndLikeNeedsLoginThenLikes() throws Exception {
        MainActivity activity = start();
        ListView list = search(activity, "Glass");
        assertEquals(Arrays.asList("Артисты", "Glass Harbor", "Клипы", "Harbor Lights", "Salt and Stone"), rowTexts(list));

        // Pressing like while no user is logged in sends the user to the login screen instead of
        // liking.
        shownRow(list, "Glass Harbor").findViewById(R.id.button_like).performClick();
        assertEquals(MainActivity.FRAGMENT_LOGIN, currentScreen(activity));

        // The nanoTime suffix keeps the address unique, so registration never meets an account
        // left by an earlier run on the same server.
        String email = "like" + System.nanoTime() + "@example.ru";
        // The account is registered through Requester directly, and only the log-in goes through
        // the form.
        Requester.register(email, "secret", false);
        ((TextView) activity.findViewById(R.id.input_email)).setText(email);
        ((TextView) activity.findViewById(R.id.input_password)).setText("secret");
        activity.findViewById(R.id.button_log_in).performClick();
        // Once view message 6206 arrives, the search screen is back in front.
        awaitView(6206);
        assertEquals(MainActivity.FRAGMENT_SEARCH, currentScreen(activity));

        // The search screen comes back after the log-in, so the list is looked up and scrolled
        // again rather than reusing the earlier view.
        list = loaded(activity);
        View like = shownRow(list, "Glass Harbor").findViewById(R.id.button_like);
        like.performClick();
        // The like button turns selected at once, before the server answers.
        assertTrue(like.isSelected());
        // The server's answer arrives as view message 2135, whose obj is TRUE.
        assertEquals(Boolean.TRUE, awaitView(2135).obj);
        assertEquals("Glass Harbor", Requester.getArtistsFavorite().get(0).name);

        shownRow(list, "Glass Harbor").performClick();
        assertEquals(MainActivity.FRAGMENT_ARTIST_CHANNEL, currentScreen(activity));
        // The artist channel screen was opened with the person under "param_person", and that
        // person's id is 4.
        assertEquals(4, ((Person) activity.getLastElement().bundle.getParcelable("param_person")).id);
    }

    @Test
    public void addButtonPutsTheRowsVideoIntoAChannel() throws Exception {
        // The user is registered and made current before the activity starts, so the channel menu
        // loads this user's channel.
        User user = Requester.register("add" + System.nanoTime() + "@example.ru", "secret", false);
        UserController.getInstance().setCurrentUser(user);
        UserChannel channel = Requester.addChannel("Любимое", Collections.<MusicInfo>emptyList());
        MainActivity activity = start();
        // The activity loads the channel menu's list by itself. This waits for it so that the
        // later wait for 2116 catches the load started by the add button.
        awaitView(2116); // the channel menu's own list
        ListView list = search(activity, "a");

        shownRow(list, "Московский вечер").findViewById(R.id.button_add).performClick();
        // Pressing add reloads the channel list for the picker dialog.
        awaitView(2116);
        ListView channels = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list);
        // The user has a single channel, so position 0 is "Любимое".
        channels.performItemClick(channels.getAdapter().getView(0, null, channels), 0, 0);
        // View message 2147 marks the add as finished.
        awaitView(2147);

        assertEquals(activity.getString(R.string.toast_video_added_to_channel), ShadowToast.getTextOfLatestToast());
        List<MusicInfo> videos = Requester.getUserChannel(channel);
        assertEquals(1, videos.size());
        // The server now holds exactly the row's video, 1030, in that channel.
        assertEquals(1030, videos.get(0).id);
    }

    @Test
    public void voiceSearchFromBarAndFromSearchScreenBecomesTheQuery() throws Exception {
        MainActivity activity = start();
        openBar(activity);
        // The voice button in the bar starts the recognizer for result with request code 30. speak
        // checks this and answers it.
        activity.findViewById(R.id.search_button_voice).performClick();
        assertEquals(Arrays.asList("Артисты", "Glass Harbor", "Клипы", "Harbor Lights", "Salt and Stone"),
                rowTexts(speak(activity, 30, "Glass")));
        assertEquals(MainActivity.FRAGMENT_SEARCH, currentScreen(activity));

        // On the search screen the voice button shows once the input is cleared.
        activity.findViewById(R.id.button_clear_input).performClick();
        View voice = activity.findViewById(R.id.search_button_voice);
        assertEquals(View.VISIBLE, voice.getVisibility());
        voice.performClick();
        // Voice input started from the search screen uses request code 31.
        assertEquals(Arrays.asList("Артисты", "Velvet Lanterns", "Клипы", "Lantern Parade", "Quiet Engines"),
                rowTexts(speak(activity, 31, "Lantern")));
        // The recognized words are written into the search input as the new query.
        assertEquals("Lantern", ((TextView) activity.findViewById(R.id.search_input)).getText().toString());
    }

    @Test
    public void queryMatchingNothingShowsEmptyListAndOfflineShowsOfflineView() throws Exception {
        MainActivity activity = start();
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network, clicking the search button does not open the bar.
        shadowOf(cm).setActiveNetworkInfo(null);
        activity.findViewById(R.id.button_search).performClick();
        assertNull(activity.findViewById(R.id.search_input));
        // The saved network info is put back so that the search below goes through.
        shadowOf(cm).setActiveNetworkInfo(online);

        // "zzz" matches nothing, so the list stays empty. The offline view then serves as the
        // empty label, without its refresh button.
        ListView list = search(activity, "zzz");
        View offlineView = activity.findViewById(R.id.offline_view);
        TextView label = (TextView) offlineView.findViewById(R.id.label);
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, offlineView.getVisibility());
        assertEquals(activity.getString(R.string.empty_list), label.getText().toString());
        assertEquals(View.INVISIBLE, offlineView.findViewById(R.id.button_refresh).getVisibility());

        // Going offline and then editing the text on the search screen switches it to offline mode
        // without pressing Done. The list is hidden and the refresh button appears.
        shadowOf(cm).setActiveNetworkInfo(null);
        ((TextView) activity.findViewById(R.id.search_input)).setText("Glass");
        assertEquals(View.VISIBLE, offlineView.getVisibility());
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(activity.getString(R.string.channel_offline_mode), label.getText().toString());
        assertEquals(View.VISIBLE, offlineView.findViewById(R.id.button_refresh).getVisibility());
    }

    // --- helpers ---

    private MainActivity start() {
        // setup() drives the activity through create, start and resume.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Main-looper tasks scheduled within the next 5 seconds of looper time are run, so the
        // start-up work has posted its views.
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
        return activity;
    }

    private static void idle() throws InterruptedException {
        // One round advances the main looper by 50 ms of looper time. It then sleeps 20 ms of real
        // time, which gives background threads time to answer the server and post back.
        shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
        Thread.sleep(20);
    }

    private static AutoCompleteTextView openBar(MainActivity activity) {
        activity.findViewById(R.id.button_search).performClick();
        return (AutoCompleteTextView) activity.findViewById(R.id.search_input);
    }

    /** Types the query into the bar, presses Done and returns the search screen's list once loaded. */
    private static ListView search(MainActivity activity, String query) throws InterruptedException {
        AutoCompleteTextView input = openBar(activity);
        input.setText(query);
        // Sending IME_ACTION_DONE to the field is what starts the search and opens the search
        // screen.
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        return loaded(activity);
    }

    /** Answers the recognizer started with the request code, then returns the list once loaded. */
    private static ListView speak(MainActivity activity, int requestCode, String words) throws InterruptedException {
        // Taking the next started activity for result also removes it, so each recognizer start is
        // answered only once.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, started.intent.getAction());
        assertEquals(requestCode, started.requestCode);
        // The recognizer result carries a one-element list of phrases under EXTRA_RESULTS.
        Intent result = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<String>(Collections.singletonList(words)));
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, result);
        return loaded(activity);
    }

    /** Scrolls the search list to its end, as a user would, until no page is loading any more. */
    private static ListView loaded(MainActivity activity) throws InterruptedException {
        ListView list = (ListView) activity.findViewById(R.id.list_view);
        long deadline = System.currentTimeMillis() + 20000;
        int quiet = 0;
        // A round counts as quiet when no loading row is at the end. Any loading row resets the
        // count to 0, so the method returns only after five quiet rounds in a row, or after 20
        // seconds.
        while (quiet < 5 && System.currentTimeMillis() < deadline) {
            ListAdapter adapter = list.getAdapter();
            // Selecting the last row scrolls to the end. That is what makes the list ask for its
            // next page.
            list.setSelection(adapter.getCount() - 1);
            idle();
            int count = adapter.getCount();
            // An empty adapter counts as not loading.
            boolean loading = count > 0 && adapter.getItemViewType(count - 1) == FragmentSearch.TYPE_LOADER;
            quiet = loading ? 0 : quiet + 1;
        }
        return list;
    }

    private static String rowText(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        // Header rows are bare TextViews.
        if (row instanceof TextView) {
            return ((TextView) row).getText().toString();
        }
        TextView title = (TextView) row.findViewById(R.id.title);
        // A row with a title view shows it there. Otherwise the text is read from music_title.
        return (title != null ? title : (TextView) row.findViewById(R.id.music_title)).getText().toString();
    }

    private static List<String> rowTexts(ListView list) {
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            texts.add(rowText(list, i));
        }
        return texts;
    }

    /** The row view the list currently shows for the artist or video with that title. */
    private static View shownRow(ListView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // The same title or music_title lookup as in rowText, except that it is done on
            // attached child views.
            TextView text = (TextView) (row.findViewById(R.id.title) != null ? row.findViewById(R.id.title) : row.findViewById(R.id.music_title));
            if (text != null && title.equals(text.getText().toString())) {
                return row;
            }
        }
        // The title is not among the rows currently on screen.
        throw new AssertionError("no row shown for " + title);
    }

    /** The video the activity started the player with. */
    private static MusicInfo playedVideo(MainActivity activity) {
        // Taking the next started activity also removes it, so a second call sees only a later
        // start.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(IviVideoPlayerActivity.class.getName(), intent.getComponent().getClassName());
        return intent.getParcelableExtra("short_content_info_video_key");
    }

    /** The artist and video search pages asked of the server for the query, in order, once each. */
    private static List<String> searchRequests(int mark, String query) {
        LinkedHashSet<String> pages = new LinkedHashSet<String>();
        List<String> requests = server.requests();
        for (String r : requests.subList(mark, requests.size())) {
            // The trailing "&" means that the query "a" does not match a request for "ab".
            if (r.contains("query=" + query + "&")) {
                // The from offset is cut out of the URL. For example
                // "…/persons/search/?query=a&from=20" gives "20". A request without from comes
                // back as the whole string.
                String from = r.replaceAll(".*[&?]from=(\\d+).*", "$1");
                // Persons search URLs also contain "/search/", so they are checked first.
                if (r.contains("/persons/search/")) {
                    pages.add("persons " + from);
                } else if (r.contains("/search/")) {
                    pages.add("videos " + from);
                }
            }
        }
        // The LinkedHashSet drops repeated pages and keeps the order in which each page was first
        // seen.
        return new ArrayList<String>(pages);
    }
}
