/*
 * Robolectric tests that drive MainActivity through startup, the splash, the first-run tutorial,
 * the music-off dialog, the drawer menus, every main-menu row and the tablet layout. Most tests
 * begin with start(), which builds the activity, calls awaitView(2101) and then advances the main
 * looper 5000 ms. After that, each click is followed by a short idle so that posted work runs
 * before the asserts. The server fixture from ServerTestCase is shared between tests, so the
 * music-off test restores it in a finally block. The tutorial test also relies on state kept
 * between two launches inside the same test.
 */
package ru.valvonex.music.view;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import ru.valvonex.framework.view.BaseFragment;
import ru.valvonex.music.R;
import ru.valvonex.music.ServerTestCase;
import ru.valvonex.music.view.fragment.FragmentMenu;
import ru.valvonex.music.view.widget.MenuItem;
import ru.valvonex.music.view.widget.TabletScreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends ServerTestCase {

    /**
     * Moves the paused main looper's clock forward by millis and runs every task that falls due in
     * that span, so delayed callbacks fire without real waiting.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
    }

    /**
     * Starts the app as the launcher does and lets the splash pass.
     */
    private MainActivity start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // awaitView runs before the idle, so the 5000 ms advance starts from a state where that
        // view has been handled.
        awaitView(2101);
        idle(5000);
        return activity;
    }

    /**
     * Runs the drawer's animation, which the host draws frame by frame on a device.
     */
    private static void settle(DrawerLayout drawer) {
        // Fifty 20 ms steps give about one simulated second, and computeScroll after each step
        // moves the drawer one frame nearer its final open or closed state.
        for (int i = 0; i < 50; i++) {
            idle(20);
            drawer.computeScroll();
        }
    }

    /**
     * Reads a private MainActivity field by reflection, so a renamed field throws
     * NoSuchFieldException and a field of another type fails on the cast.
     */
    private static FragmentMenu menu(MainActivity activity, String field) throws Exception {
        Field menu = MainActivity.class.getDeclaredField(field);
        menu.setAccessible(true);
        return (FragmentMenu) menu.get(activity);
    }

    /**
     * Returns null when no fragment carries the tag, which the tests use to assert that a dialog
     * is absent.
     */
    private static DialogFragment dialog(MainActivity activity, String tag) {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void startShowsMainScreenBehindSplashWithBothMenus() throws Exception {
        // Builds the activity directly rather than through start(), so the splash can be checked
        // before the looper has advanced.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View splash = activity.findViewById(R.id.splash_screen);
        assertEquals(View.VISIBLE, splash.getVisibility());
        assertEquals(MainActivity.FRAGMENT_MAIN, currentScreen(activity));
        awaitView(2101);
        idle(5000);
        // This local helper passes once the splash is hidden or has been removed from its parent.
        assertNotEquals(View.VISIBLE, splash);
        assertTrue(((ViewGroup) activity.findViewById(R.id.main_menu)).getChildCount() > 0);
        assertTrue(((ViewGroup) activity.findViewById(R.id.context_menu)).getChildCount() > 0);
        assertNull(ShadowToast.getLatestToast());
    }

    private static void assertNotEquals(int visible, View view) {
        // Either case satisfies it: a different visibility or a view without a parent.
        assertTrue(view.getVisibility() != visible || view.getParent() == null);
    }

    @Test
    public void offlineStartSaysThereIsNoConnection() throws Exception {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how the shadow reports that there is no connection.
        shadowOf(manager).setActiveNetworkInfo(null);
        // The toast is read right after setup, with no idle, so the no-connection message must be
        // shown during startup itself.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_no_connection),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tutorialShowsOnFirstStartOnlyAndOpensRegistration() throws Exception {
        MainActivity first = start();
        DialogFragment tutorial = dialog(first, "tutorial");
        assertNotNull(tutorial);
        tutorial.getDialog().findViewById(R.id.button_tutorial_registration).performClick();
        idle(100);
        assertEquals(MainActivity.FRAGMENT_REGISTRATION, currentScreen(first));

        // The second launch in the same test must skip the tutorial, because the first launch
        // counts as the first start.
        MainActivity second = start();
        assertNull(dialog(second, "tutorial"));
    }

    @Test
    public void tutorialComesBackWhenTheActivityIsRecreatedAndStillOpensRegistration() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        awaitView(2101);
        idle(5000);
        // recreate() destroys and restores the activity, so the tutorial must be found again under
        // its tag, or the chained call throws a NullPointerException.
        MainActivity recreated = controller.recreate().get();
        dialog(recreated, "tutorial").getDialog().findViewById(R.id.button_tutorial_registration).performClick();
        idle(100);
        assertEquals(MainActivity.FRAGMENT_REGISTRATION, currentScreen(recreated));
    }

    @Test
    public void screenWithoutArgumentsIsReplacedByTheNextOne() throws Exception {
        MainActivity activity = start();
        BaseFragment screen = activity.createFragment(MainActivity.FRAGMENT_AGREEMENT);
        screen.setActivity(activity);
        // Passing null arguments must still replace the current screen with the requested one.
        screen.replaceFragmentTwo(null, MainActivity.FRAGMENT_AGREEMENT);
        assertEquals(MainActivity.FRAGMENT_AGREEMENT, currentScreen(activity));
    }

    @Test
    public void musicOffShowsItsScreenAndLeavesForTheStore() throws Exception {
        server.setMusicOff(true);
        try {
            MainActivity activity = start();
            DialogFragment musicOff = dialog(activity, "musicOff");
            assertNotNull(musicOff);
            // While music is off, its dialog is shown in place of the tutorial.
            assertNull(dialog(activity, "tutorial"));
            musicOff.getDialog().findViewById(R.id.music_off_close).performClick();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertTrue(intent.getDataString(), intent.getDataString().startsWith("market://"));
        } finally {
            // Resetting the server fixture keeps the music-off state from leaking into later
            // tests.
            server.setMusicOff(false);
        }
    }

    @Test
    public void menusToggleAndBackClosesThem() throws Exception {
        MainActivity activity = start();
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        View mainButton = activity.findViewById(R.id.button_main_menu);
        View contextButton = activity.findViewById(R.id.button_context_menu);

        mainButton.performClick();
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));

        // Opening the end drawer while the start drawer is open must close the start drawer and
        // mark the context button as selected.
        contextButton.performClick();
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.END));
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertTrue(contextButton.isSelected());

        // A second click on the same button closes the drawer it opened.
        contextButton.performClick();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.END));

        mainButton.performClick();
        settle(drawer);
        // A full back press is sent as a down event and then an up event, and it must close the
        // drawer without finishing the activity.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void eachMainMenuRowOpensItsScreenHighlightedAndBackReturns() throws Exception {
        MainActivity activity = start();
        FragmentMenu mainMenu = menu(activity, "mFragmentMainMenu");
        ListView list = mainMenu.getListView();
        int opened = 0;
        int previous = MainActivity.FRAGMENT_MAIN;
        // Rows that are not MenuItems, or whose attached fragment is zero or below, are skipped,
        // and exactly nine rows must open a screen.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object row = list.getAdapter().getItem(i);
            if (!(row instanceof MenuItem) || ((MenuItem) row).getAttachedFragment() <= 0) {
                continue;
            }
            int screen = ((MenuItem) row).getAttachedFragment();
            list.performItemClick(null, i, i);
            idle(100);
            assertEquals(screen, currentScreen(activity));
            assertSame(row, mainMenu.selectedItem);
            // Trace for a first row that opens screen S other than main: the click shows S, back
            // returns to previous (main), and a second click shows S again, after which previous
            // becomes S.
            if (screen != MainActivity.FRAGMENT_MAIN) {
                activity.onBackPressed();
                idle(100);
                assertEquals(previous, currentScreen(activity));
                list.performItemClick(null, i, i);
                idle(100);
            }
            previous = screen;
            opened++;
        }
        // Nine is the expected number of rows in the main menu that have a positive attached
        // fragment.
        assertEquals(9, opened);
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    public void tabletShowsBothMenuPanesAndRotates() throws Exception {
        MainActivity activity = start();
        // The sw600dp-land qualifier selects a layout with no drawer, so both menus must already
        // hold rows as fixed panes.
        assertNull(activity.findViewById(R.id.drawer_layout));
        TabletScreen tablet = (TabletScreen) activity.findViewById(R.id.tablet_container);
        assertNotNull(tablet);
        assertTrue(((ViewGroup) activity.findViewById(R.id.main_menu)).getChildCount() > 0);
        assertTrue(((ViewGroup) activity.findViewById(R.id.context_menu)).getChildCount() > 0);
        // The tablet layout must leave the orientation unlocked, which allows the rotation below.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        // Placed lower in its parent, the screen still holds its content within its own bounds.
        ((ViewGroup.MarginLayoutParams) tablet.getLayoutParams()).topMargin = 50;
        tablet.requestLayout();
        idle(100);
        // After the margin change, the first child must still fill the container from its top edge
        // to its full height.
        assertEquals(0, tablet.getChildAt(0).getTop());
        assertEquals(tablet.getHeight(), tablet.getChildAt(0).getBottom());

        Configuration portrait = new Configuration(activity.getResources().getConfiguration());
        portrait.orientation = Configuration.ORIENTATION_PORTRAIT;
        // Calling onConfigurationChanged directly with portrait must rebuild the container as a
        // new view and return to the main screen.
        activity.onConfigurationChanged(portrait);
        idle(100);
        assertNotSame(tablet, activity.findViewById(R.id.tablet_container));
        assertEquals(MainActivity.FRAGMENT_MAIN, currentScreen(activity));
    }

    private static void assertNotSame(Object a, Object b) {
        // Passes only when both references differ and the second one is not null.
        assertTrue(a != b && b != null);
    }
}
