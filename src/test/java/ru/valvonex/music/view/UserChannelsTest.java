/*
 * Robolectric tests that drive MainActivity's user-channel screens: the channel wizard, adding a
 * video to a channel, saving a list as a channel, the channel and edit screens, the channel menu's
 * edit overlay and the VK channel. Before each test a fresh user is registered through the
 * Presenter and its session is kept. channelVideos uses that session to read the channels straight
 * from the server over HTTP, so results are checked apart from what the views show. The helpers
 * find rows by their text, build each row fresh from the adapter, poll with a 20-second deadline
 * while running the main looper, and answer confirmation dialogs.
 */
package ru.valvonex.music.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.hippoapp.asyncmvp.core.PreferencesManager;
import com.hippoapp.asyncmvp.core.Presenter;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.util.Calendar;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import ru.valvonex.framework.model.UserController;
import ru.valvonex.framework.utils.LoginPasswordContainer;
import ru.valvonex.music.R;
import ru.valvonex.music.ServerTestCase;
import ru.valvonex.music.media.IviVideoPlayerActivity;
import ru.valvonex.music.model.download.IviDownloadManager;
import ru.valvonex.music.model.value.MusicInfo;
import ru.valvonex.music.model.value.UserChannel;
import ru.valvonex.music.view.adapter.AdapterEditMusicInfos;
import ru.valvonex.music.view.dialogs.BuyFvodDialog;
import ru.valvonex.music.view.dialogs.GenresDialog;
import ru.valvonex.music.view.dialogs.IviDialog;
import ru.valvonex.music.view.dialogs.PeriodDialog;
import ru.valvonex.music.view.dialogs.SaveChannelDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * User channels through the screens as MainActivity opens them, against the server replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class UserChannelsTest extends ServerTestCase {

    /**
     * The session of the user registered in logIn, sent as a query parameter by channelVideos.
     */
    private String session;

    @Before
    public void logIn() throws Exception {
        // The pref_show_tutorial preference is set to false before any activity is started.
        PreferencesManager.getInst().put("pref_show_tutorial", false);
        String email = "channels" + System.nanoTime() + "@mail.ru";
        // Registration goes out as model message 2010 with a register container. The test waits
        // for 2011 before it reads the current user.
        Presenter.getInst().sendModelMessage(2010, LoginPasswordContainer.createForRegister(email, "secret", false));
        awaitView(2011);
        session = UserController.getInstance().getCurrentUser().session;
    }

    // ---------------------------------------------------------------- the wizard

    @Test
    public void wizardMakesChannelFromGenresAndYearsAndOpensPlayer() throws Exception {
        MainActivity activity = start();
        clickMenuRow(activity, "Создать канал");
        assertEquals(MainActivity.FRAGMENT_NEW_CHANNEL, currentScreen(activity));

        activity.findViewById(R.id.button_genres).performClick();
        GenresDialog genres = (GenresDialog) ShadowDialog.getLatestDialog();
        ListView list = (ListView) genres.findViewById(R.id.list);
        // The genre list fills in asynchronously, so the test waits until all 17 entries are
        // there.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 17);
        clickItem(list, "Рок");
        genres.findViewById(R.id.button_ok).performClick();

        activity.findViewById(R.id.button_period).performClick();
        PeriodDialog period = (PeriodDialog) ShadowDialog.getLatestDialog();
        View from = period.findViewById(R.id.layout_from);
        // The loop runs fifty times, for 1960 through 2009, and moves the start year to 2010, as
        // the generated name below confirms.
        for (int i = 1960; i < 2010; i++) {
            from.findViewById(R.id.np__increment).performClick();
        }
        period.findViewById(R.id.button_ok).performClick();
        int year = Calendar.getInstance().get(Calendar.YEAR);
        // The wizard names the channel from the genre and the period. The period ends at the
        // current year.
        assertEquals("Рок, 2010–" + year, ((EditText) activity.findViewById(R.id.edit_name)).getText().toString());

        activity.findViewById(R.id.button_accept).performClick();
        // View message 2146 follows the channel's creation.
        awaitView(2146);
        // The wizard starts the player for result with request code 100, and the player is asked
        // to hand EXTRA_CLOSE_WIZARD back.
        ShadowActivity.IntentForResult player = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(100, player.requestCode);
        assertEquals(IviVideoPlayerActivity.class.getName(), player.intent.getComponent().getClassName());
        assertTrue(player.intent.getBooleanExtra(MainActivity.EXTRA_CLOSE_WIZARD, false));

        // The catalogue's rock videos from 2010 on (1006 is from 2009).
        assertEquals("[1002,1007,1011]", channelVideos("Рок, 2010–" + year));
        // The player starts at the channel's first video.
        assertEquals(1002, ((MusicInfo) player.intent.getParcelableExtra("short_content_info_video_key")).id);

        // The player closes and hands EXTRA_CLOSE_WIZARD back: the wizard goes.
        shadowOf(activity).receiveResult(player.intent, Activity.RESULT_OK,
                new Intent().putExtra(MainActivity.EXTRA_CLOSE_WIZARD, true));
        // The result is handled on the main looper, which closes the wizard.
        idle();
        assertEquals(MainActivity.FRAGMENT_MAIN, currentScreen(activity));
    }

    @Test
    public void wizardSaysSoWhenNoVideoMatches() throws Exception {
        MainActivity activity = start();
        clickMenuRow(activity, "Создать канал");
        activity.findViewById(R.id.button_period).performClick();
        PeriodDialog period = (PeriodDialog) ShadowDialog.getLatestDialog();
        View to = period.findViewById(R.id.layout_to);
        // The loop runs (current year − 1990) times and moves the end year down to 1990, so the
        // period is 1960–1990.
        for (int i = Calendar.getInstance().get(Calendar.YEAR); i > 1990; i--) {
            to.findViewById(R.id.np__decrement).performClick();
        }
        period.findViewById(R.id.button_ok).performClick();
        // Clearing the collected messages makes awaitView(1) catch only the message sent after
        // this accept. That message's arg1 is 2144.
        viewMessages.clear();
        activity.findViewById(R.id.button_accept).performClick();
        assertEquals(2144, awaitView(1).arg1);
        idle();
        assertEquals(activity.getString(R.string.toast_no_video), ShadowToast.getTextOfLatestToast());
        // No channel under the period's name reached the server.
        assertNull(channelVideos("1960–1990"));
        // The accept button stays visible, so the user can change the choice and try again.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_accept).getVisibility());
    }

    @Test
    public void pastTheFreeLimitChannelsFadeAndTheWizardAsksToBuy() throws Exception {
        // Channels are made in order, so "Канал 1" is the oldest of the 21.
        for (int i = 1; i <= 21; i++) {
            makeChannel("Канал " + i, 1001);
        }
        // Adds a downloaded channel with id 77 beside the user's channels.
        IviDownloadManager.getInstance().addLocalChannelIfNotExist(77, "Скачанное", null);
        MainActivity activity = start();
        int faded = activity.getResources().getColor(R.color.channel_text_faded);
        // Unpaid, the oldest channel past the 20 free ones and every downloaded channel are faded.
        assertEquals(faded, menuRowText(activity, "Канал 1").getCurrentTextColor());
        // "Канал 2", which is within the free limit, keeps a text colour other than the faded one.
        assertFalse(faded == menuRowText(activity, "Канал 2").getCurrentTextColor());
        assertEquals(faded, menuRowText(activity, "Скачанное").getCurrentTextColor());
        // The downloaded channel's row shows its menu icon.
        assertEquals(View.VISIBLE, row(channelMenu(activity), "Скачанное").findViewById(R.id.menu_icon).getVisibility());
        clickMenuRow(activity, "Канал 1");
        // Tapping a faded channel opens the buy dialog instead of opening the channel.
        assertTrue(ShadowDialog.getLatestDialog() instanceof BuyFvodDialog);
        assertEquals(MainActivity.FRAGMENT_MAIN, currentScreen(activity));
        ShadowDialog.getLatestDialog().dismiss();

        // Clearing the messages makes the wait below catch the channel list that the wizard loads
        // when it opens.
        viewMessages.clear();
        clickMenuRow(activity, "Создать канал");
        awaitView(2116);
        // Over the limit, accept opens the buy dialog with the wizard message and does not create
        // a channel.
        activity.findViewById(R.id.button_accept).performClick();
        Dialog buy = ShadowDialog.getLatestDialog();
        assertTrue(buy instanceof BuyFvodDialog);
        assertEquals(activity.getString(R.string.message_wizard_not_available),
                ((TextView) buy.findViewById(R.id.message)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_accept).getVisibility());
    }

    // ---------------------------------------------------------------- adding and saving

    @Test
    public void addVideoFromAListToAChannelOrANewOne() throws Exception {
        makeChannel("Любимое", 1018);
        MainActivity activity = start();
        ListView chart = openChart(activity);

        // Row 0 of the chart is video 1008, the first of the chart order seen in saveAList.
        clickAdd(chart, 0);
        pickChannel("Любимое");
        awaitView(2147);
        idle();
        assertEquals(activity.getString(R.string.toast_video_added_to_channel), ShadowToast.getTextOfLatestToast());
        // The added video goes after the one already in the channel.
        assertEquals("[1018,1008]", channelVideos("Любимое"));

        clickAdd(chart, 0);
        pickChannel("Любимое");
        awaitView(2147);
        idle();
        // Adding a video already in the channel leaves the channel as it was and names it in the
        // toast.
        assertEquals("Клип уже есть в канале «Любимое»", ShadowToast.getTextOfLatestToast());

        // Row 2 of the chart is video 1004.
        clickAdd(chart, 2);
        Dialog dialog = pickerShown();
        // Pressing OK in the picker without choosing a channel opens the dialog that names a new
        // channel.
        dialog.findViewById(R.id.button_ok).performClick();
        Dialog name = ShadowDialog.getLatestDialog();
        ((EditText) name.findViewById(R.id.name)).setText("Новый");
        name.findViewById(R.id.button_ok).performClick();
        awaitView(2146);
        idle();
        assertEquals(activity.getString(R.string.toast_channel_created), ShadowToast.getTextOfLatestToast());
        // The new channel holds just the video from row 2.
        assertEquals("[1004]", channelVideos("Новый"));
    }

    @Test
    public void saveAListAsAChannel() throws Exception {
        MainActivity activity = start();
        openChart(activity);
        activity.findViewById(R.id.save_as).performClick();
        idle();
        // The save dialog is a support DialogFragment, found through its TAG after the idle has
        // committed it.
        DialogFragment save = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(SaveChannelDialog.TAG);
        // OK is pressed with the proposed name left as it is, so the channel gets the hit_parad
        // string as its title.
        save.getView().findViewById(R.id.button_ok).performClick();
        awaitView(2146);
        idle();
        assertEquals(activity.getString(R.string.toast_channel_saved), ShadowToast.getTextOfLatestToast());
        // All 12 chart rows are saved in the chart's order.
        assertEquals("[1008,1018,1004,1022,1001,1012,1006,1023,1009,1019,1030,1014]",
                channelVideos(activity.getString(R.string.hit_parad)));
    }

    // ---------------------------------------------------------------- a user channel and its edit

    @Test
    public void userChannelShowsItsVideosPlaysAndOpensTheEditor() throws Exception {
        makeChannel("Первый", 1008, 1018, 1004);
        makeChannel("Второй", 1022);
        MainActivity activity = start();
        clickMenuRow(activity, "Первый");
        assertEquals(MainActivity.FRAGMENT_USER_CHANNEL, currentScreen(activity));
        // loadedList waits until all three videos of "Первый" are in the list.
        ListView list = loadedList(activity, 3);
        assertNotNull(row(list, "Семь дорог"));

        // Watching the channel starts the player at the channel's first video, 1008, with the
        // channel passed under "EXTRA_CHANNEL".
        activity.findViewById(R.id.button_watch_channel).performClick();
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(IviVideoPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(1008, ((MusicInfo) player.getParcelableExtra("short_content_info_video_key")).id);
        assertEquals("Первый", ((UserChannel) player.getParcelableExtra("EXTRA_CHANNEL")).title);

        // Adding from the channel offers the other channels only.
        clickAdd(list, 0);
        Dialog picker = pickerShown();
        ListView channels = (ListView) picker.findViewById(R.id.list);
        // Only the other channel, "Второй", is listed, so the picker holds one row.
        assertEquals(1, channels.getAdapter().getCount());
        assertNotNull(row(channels, "Второй"));
        picker.dismiss();

        activity.findViewById(R.id.edit).performClick();
        assertEquals(MainActivity.FRAGMENT_EDIT_CHANNEL, currentScreen(activity));
        // The edit screen reuses the list_view id and lists the same three videos.
        ListView edit = (ListView) activity.findViewById(R.id.list_view);
        assertEquals(3, edit.getAdapter().getCount());
        // A selection cleared with null unchecks the rows.
        clickItem(edit, "Семь дорог");
        ((AdapterEditMusicInfos) edit.getAdapter()).setSelected(null);
        // row builds the view fresh, so the check box shows the adapter's state after
        // setSelected(null).
        assertFalse(((CheckBox) row(edit, "Семь дорог").findViewById(R.id.checkbox)).isChecked());

        // The profile lists the channels too and opens them the same way.
        clickItem(menu(activity, R.id.main_menu), UserController.getInstance().getCurrentUser().getUserName());
        idle();
        assertEquals(MainActivity.FRAGMENT_PROFILE, currentScreen(activity));
        // The profile lists both channels.
        clickItem(loadedList(activity, 2), "Второй");
        idle();
        assertEquals(MainActivity.FRAGMENT_USER_CHANNEL, currentScreen(activity));
        // "Второй" holds the one video 1001, and its row is shown.
        assertNotNull(row(loadedList(activity, 1), "Slow Honey"));
    }

    @Test
    public void editDeletesAndMovesSelectedVideosOnDone() throws Exception {
        UserChannel first = makeChannel("Первый", 1008, 1018, 1004, 1022);
        makeChannel("Второй", 1001);
        // The channel was downloaded: its local copy has the same id.
        IviDownloadManager.getInstance().addLocalChannelIfNotExist(first.id, "Первый", null);
        MainActivity activity = start();
        clickMenuRow(activity, "Первый");
        loadedList(activity, 4);
        activity.findViewById(R.id.edit).performClick();
        ListView list = (ListView) activity.findViewById(R.id.list_view);

        // The click selects that row.
        clickItem(list, "Звёздная пыль");
        Button delete = (Button) activity.findViewById(R.id.button_delete_videos);
        // The delete button's label carries the number selected, here 1.
        assertEquals(activity.getString(R.string.delete_videos, 1), delete.getText().toString());
        // The deletion shows in the list at once: 4 rows become 3.
        delete.performClick();
        assertEquals(3, list.getAdapter().getCount());

        clickItem(list, "Neon Tide");
        activity.findViewById(R.id.button_replace_videos).performClick();
        Dialog targets = ShadowDialog.getLatestDialog();
        ListView channels = (ListView) targets.findViewById(R.id.list);
        waitFor(() -> channels.getVisibility() == View.VISIBLE);
        // The channel being edited, or its downloaded copy, is no target for its own videos.
        assertEquals(1, channels.getAdapter().getCount());
        clickItem(channels, "Второй");
        targets.findViewById(R.id.button_ok).performClick();
        assertEquals(2, list.getAdapter().getCount());
        // The move shows in the list at once, but the server keeps "Второй" unchanged until Done
        // is pressed.
        assertEquals("[1001]", channelVideos("Второй"));

        activity.findViewById(R.id.button_done).performClick();
        // Done sends the changes, and view message 2160 follows them.
        awaitView(2160);
        idle();
        assertEquals(MainActivity.FRAGMENT_USER_CHANNEL, currentScreen(activity));
        // 1008 was deleted and 1018 moved, so "Первый" keeps [1004, 1022]. "Второй" gets 1018
        // after its 1001.
        assertEquals("[1004,1022]", channelVideos("Первый"));
        assertEquals("[1001,1018]", channelVideos("Второй"));
    }

    @Test
    public void editDeletesTheChannelOnlyAfterConfirmation() throws Exception {
        makeChannel("Первый", 1008, 1018);
        makeChannel("Второй", 1001);
        MainActivity activity = start();
        clickMenuRow(activity, "Первый");
        loadedList(activity, 2);
        activity.findViewById(R.id.edit).performClick();
        ListView list = (ListView) activity.findViewById(R.id.list_view);

        clickItem(list, "Звёздная пыль");
        // Offering targets for a move reloads the channel menu's list with new channel values.
        activity.findViewById(R.id.button_replace_videos).performClick();
        Dialog targets = ShadowDialog.getLatestDialog();
        waitFor(() -> targets.findViewById(R.id.list).getVisibility() == View.VISIBLE);
        // The selection of "Звёздная пыль" outlasts the dismissed dialog.
        targets.dismiss();
        // Every video selected: deleting them all asks first, and a cancel keeps the channel.
        clickItem(list, "Neon Tide");
        activity.findViewById(R.id.button_delete_videos).performClick();
        // Deleting every video asks for confirmation first. Cancel leaves the user on the edit
        // screen with the channel untouched.
        assertEquals(activity.getString(R.string.delete_all_videos_from_channel), answer(activity, R.id.button_cancel));
        assertEquals(MainActivity.FRAGMENT_EDIT_CHANNEL, currentScreen(activity));

        activity.findViewById(R.id.button_delete_channel).performClick();
        // The channel's own delete button asks by name, and OK goes ahead.
        assertEquals("Удалить канал «Первый»?", answer(activity, R.id.button_ok));
        // Once 2160 arrives and the looper has run, the main screen is shown, the channel is gone
        // from the server and from the menu, and "Второй" is untouched.
        awaitView(2160);
        idle();
        assertEquals(MainActivity.FRAGMENT_MAIN, currentScreen(activity));
        assertNull(channelVideos("Первый"));
        assertEquals("[1001]", channelVideos("Второй"));
        assertNull(row(channelMenu(activity), "Первый"));
    }

    // ---------------------------------------------------------------- the channel menu and VK

    @Test
    public void channelMenuEditOverlayHidesVkAndDeletesAChannel() throws Exception {
        makeChannel("Первый", 1008);
        makeChannel("Второй", 1001);
        MainActivity activity = start();
        assertNotNull(row(channelMenu(activity), "Вконтакте"));
        // The edit button in the "Изменить мои каналы" row lays an overlay list over the channel
        // menu.
        row(channelMenu(activity), "Изменить мои каналы").findViewById(R.id.button_edit_channels).performClick();
        idle();
        // channelMenu now returns the overlay, since it is the topmost list.
        ListView overlay = channelMenu(activity);
        View vk = row(overlay, "Вконтакте");
        Button showHide = (Button) vk.findViewById(R.id.button_show_hide);
        assertEquals(activity.getString(R.string.hide), showHide.getText().toString());
        // Pressing hide on the VK row flips its label to show.
        showHide.performClick();
        assertEquals(activity.getString(R.string.show), showHide.getText().toString());

        // The overlay's channel rows arrive asynchronously.
        waitFor(rowShown(overlay, "Первый"));
        row(overlay, "Первый").findViewById(R.id.button_del).performClick();
        // Delete in the overlay asks for confirmation by name. After OK, 2161 follows.
        assertEquals("Удалить канал «Первый»?", answer(activity, R.id.button_ok));
        awaitView(2161);
        idle();
        assertNull(channelVideos("Первый"));
        assertNull(row(overlay, "Первый"));

        row(overlay, "Готово").findViewById(R.id.button_done).performClick();
        // The overlay slides out.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        // channelMenu returns another list once the overlay is removed.
        assertTrue(channelMenu(activity) != overlay);
        waitFor(rowShown(channelMenu(activity), "Второй"));
        // The VK row stays hidden after the overlay closes.
        assertNull(row(channelMenu(activity), "Вконтакте"));
        assertNull(row(channelMenu(activity), "Первый"));
    }

    @Test
    public void vkChannelShowsTheUsersVkPlaylist() throws Exception {
        // What a VK authorization leaves behind.
        UserController.getInstance().setCurrentVkToken("vk-token", "5");
        MainActivity activity = start();
        clickMenuRow(activity, "Вконтакте");
        assertEquals(MainActivity.FRAGMENT_VK_CHANNEL, currentScreen(activity));
        // The VK playlist has four entries.
        ListView list = loadedList(activity, 4);
        assertNotNull(row(list, "Ласточка"));
    }

    // ---------------------------------------------------------------- helpers

    private MainActivity start() throws Exception {
        // setup() drives the activity through create, start and resume, and main-looper tasks
        // scheduled within 5 seconds of looper time are then run.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
        return activity;
    }

    private static void idle() {
        // Runs every task queued on the main looper for now, without moving the looper's clock
        // forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        // A condition that already holds returns at once, without idling. An exception thrown by
        // the condition ends the wait and fails the test.
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                // After 20 seconds of real time the test fails.
                fail("condition not met");
            }
            Thread.sleep(20);
            idle();
        }
    }

    /** The list on top in the channel menu (the edit overlay when it is open). */
    private static ListView channelMenu(Activity activity) {
        return menu(activity, R.id.context_menu);
    }

    private static ListView menu(Activity activity, int id) {
        ViewGroup menu = (ViewGroup) activity.findViewById(id);
        // The scan goes from the last child back, so an overlay added on top is found before the
        // list below it.
        for (int i = menu.getChildCount() - 1; i >= 0; i--) {
            if (menu.getChildAt(i) instanceof ListView) {
                return (ListView) menu.getChildAt(i);
            }
        }
        throw new AssertionError("no menu");
    }

    private static void clickMenuRow(Activity activity, String text) throws Exception {
        // Waits for the row to load, then reads the menu again before clicking.
        waitFor(rowShown(channelMenu(activity), text));
        clickItem(channelMenu(activity), text);
        idle();
    }

    /** The view of the first row showing the text, as the list would draw it, or null. */
    private static View row(AdapterView<?> list, String text) {
        int i = position(list, text);
        // The view is built fresh with a null convertView. It is not the view attached on screen.
        return i < 0 ? null : list.getAdapter().getView(i, null, list);
    }

    private static int position(AdapterView<?> list, String text) {
        // Builds every row in order and returns the first that contains the text, or -1 when none
        // does.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (hasText(list.getAdapter().getView(i, null, list), text)) {
                return i;
            }
        }
        return -1;
    }

    private static void clickItem(AdapterView<?> list, String text) {
        int i = position(list, text);
        assertTrue("no row " + text, i >= 0);
        // The click passes a freshly built view together with the adapter's id for that position.
        list.performItemClick(row(list, text), i, list.getAdapter().getItemId(i));
    }

    private static boolean hasText(View view, String text) {
        // The whole text must match. Otherwise the search goes depth-first through the child
        // views.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Makes a channel of these videos through the model, as NewChannelDialog does. */
    private UserChannel makeChannel(String title, int... ids) throws Exception {
        // Each MusicInfo carries only its id.
        MusicInfo[] infos = new MusicInfo[ids.length];
        for (int i = 0; i < ids.length; i++) {
            infos[i] = new MusicInfo();
            infos[i].id = ids[i];
        }
        Bundle b = new Bundle();
        b.putString("EXTRA_CHANNEL_NAME", title);
        // Sends model message 2145 with the videos and the title in a Bundle. The answer, 2146,
        // carries the new UserChannel as its obj.
        Presenter.getInst().sendModelMessage(2145, -1, -1, infos, b);
        return (UserChannel) awaitView(2146).obj;
    }

    private static ListView openChart(MainActivity activity) throws Exception {
        activity.findViewById(R.id.chart_view).performClick();
        // The chart list is ready once it holds all 12 rows.
        return loadedList(activity, 12);
    }

    private static ListView loadedList(Activity activity, int count) throws Exception {
        ListView list = (ListView) activity.findViewById(R.id.list_view);
        // The count must match exactly. A list that grows past it never matches, and waitFor fails
        // after its deadline.
        waitFor(() -> list.getAdapter().getCount() == count);
        return list;
    }

    private static void clickAdd(ListView list, int position) {
        // The add button of a freshly built row view is clicked, so any listener set in getView
        // handles the click.
        list.getAdapter().getView(position, null, list).findViewById(R.id.button_add).performClick();
    }

    /** The channel picker, once the user's channels are in it. */
    private static Dialog pickerShown() throws Exception {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The picker hides its progress loader once the user's channels have been loaded into it.
        waitFor(() -> dialog.findViewById(R.id.progress_loader).getVisibility() == View.GONE);
        return dialog;
    }

    private static void pickChannel(String title) throws Exception {
        clickItem((ListView) pickerShown().findViewById(R.id.list), title);
    }

    /** Answers the confirmation on screen with the button and gives its message. */
    private static String answer(MainActivity activity, int button) {
        // The first idle shows the dialog fragment, which is found by IviDialog's TAG. The second
        // idle runs what the button posted.
        idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(IviDialog.TAG);
        String message = ((TextView) dialog.getView().findViewById(R.id.message)).getText().toString();
        dialog.getView().findViewById(button).performClick();
        idle();
        return message;
    }

    private static TextView menuRowText(Activity activity, String text) throws Exception {
        waitFor(rowShown(channelMenu(activity), text));
        return (TextView) row(channelMenu(activity), text).findViewById(R.id.text_view);
    }

    private static Callable<Boolean> rowShown(AdapterView<?> list, String text) {
        // The Callable builds the row again on each poll, but always on the list passed in here.
        return () -> row(list, text) != null;
    }

    /** The video ids of the user's channel with the title as the server keeps them, or null. */
    private String channelVideos(String title) throws Exception {
        URL url = new URL(server.baseUrl() + "mobileapi/music/user/channels/?session=" + session);
        // try-with-resources closes the stream even when the JSON parsing throws.
        try (InputStream in = url.openStream()) {
            // The \A delimiter makes the Scanner return the whole body as one token, which is the
            // JSON array of channels.
            JSONArray channels = new JSONArray(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            for (int i = 0; i < channels.length(); i++) {
                if (title.equals(channels.getJSONObject(i).getString("title"))) {
                    // Returns the ids as compact JSON text, for example "[1018,1008]", taken from
                    // the first channel with the title.
                    return channels.getJSONObject(i).getJSONArray("videos").toString();
                }
            }
            return null;
        }
    }
}
