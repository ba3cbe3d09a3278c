/*
 * Drives MainActivity's account screens under Robolectric against the test HTTP server, through
 * the real UI: menu rows are tapped, EditTexts filled and buttons clicked, then the test waits for
 * view messages, toasts, dialogs or the server's request log. Accounts are created directly on the
 * server with post, each under a fresh random e-mail, and loginAs puts a session into
 * UserController before start() builds the activity. UserController, FvodController, the Facebook
 * session and the server system property live beyond one activity. closeApp therefore tears the
 * activity down and resets them after every test.
 */
package ru.valvonex.music.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.widget.LoginButton;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.Scanner;
import java.util.Stack;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import ru.valvonex.client.view.widget.images.loader.BaseAsyncImageView;
import ru.valvonex.framework.model.BaseRequester;
import ru.valvonex.framework.model.UserController;
import ru.valvonex.framework.model.value.IviFile;
import ru.valvonex.framework.model.value.User;
import ru.valvonex.framework.social.AuthDialog;
import ru.valvonex.framework.social.FbAuthHelper;
import ru.valvonex.framework.utils.BaseUtils;
import ru.valvonex.framework.view.GrandActivity;
import ru.valvonex.music.R;
import ru.valvonex.music.ServerTestCase;
import ru.valvonex.music.model.Database;
import ru.valvonex.music.model.FvodController;
import ru.valvonex.music.model.Requester;
import ru.valvonex.music.model.VIPSettings;
import ru.valvonex.music.model.download.DownloadInfo;
import ru.valvonex.music.model.download.IviDownloadManager;
import ru.valvonex.music.model.value.MusicInfo;
import ru.valvonex.music.model.value.UserChannel;
import ru.valvonex.music.view.dialogs.BuyFvodDialog;
import ru.valvonex.music.view.widget.MenuItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The account screens as MainActivity opens them, against the server replacement and its VK
 * stand-in: login, VK and Facebook sign-in, registration, password restore, profile, settings and
 * feedback.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends ServerTestCase {

    /**
     * The password every account made by register gets; loginAs and the typed logins only succeed
     * because they send the same value.
     */
    private static final String PASSWORD = "secret1";
    /**
     * The toast text expected after a wrong password; it is compared verbatim.
     */
    private static final String NOT_FOUND = "Пользователя с таким email и паролем не обнаружено";

    /**
     * Set by start(); tests that never reach start leave it null, which closeApp allows for.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @After
    public void closeApp() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        // The Facebook login and the subscription data outlive the activity, so they are cleared
        // before the next test starts.
        FbAuthHelper.logoutWithoutConfirmation();
        FvodController.getInstance().setFvodData(null);
        // The feedback test points this property at an unreachable port; it is put back to the
        // test server here.
        System.setProperty(BaseRequester.SERVER_PROPERTY, server.baseUrl());
    }

    @Test
    public void loginWithEmailAndPassword() throws Exception {
        // The account exists before the app starts, so only the typed credentials decide how the
        // login goes.
        String email = register();
        start();
        openFromMenu(MainActivity.FRAGMENT_LOGIN);
        type(R.id.input_email, email);
        type(R.id.input_password, "wrong");
        click(R.id.button_log_in);
        // A wrong password must leave the login screen open with no current user; the checks run
        // only after message 6207 has arrived.
        awaitView(6207);
        assertTrue(ShadowToast.showedToast(NOT_FOUND));
        assertEquals(MainActivity.FRAGMENT_LOGIN, currentScreen(activity));
        assertNull(UserController.getInstance().getCurrentUser());

        type(R.id.input_password, PASSWORD);
        // Clearing the recorded messages makes the waits below match only messages produced by the
        // second attempt.
        viewMessages.clear();
        click(R.id.button_log_in);
        awaitView(6206);
        awaitView(2176);
        assertEquals(MainActivity.FRAGMENT_MAIN, currentScreen(activity));
        assertEquals(email, UserController.getInstance().getCurrentUser().email);
        // After login the first menu row points at screen 12 instead of the login screen; the
        // profile test checks that logout points it back.
        assertEquals(12, menuItem(0).getAttachedFragment());
        // Keeps the last ProgressDialog among every dialog shown; a loader must have appeared
        // during login and be closed once it finished.
        ProgressDialog loader = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            loader = dialog instanceof ProgressDialog ? (ProgressDialog) dialog : loader;
        }
        assertNotNull("the login loader was shown", loader);
        assertFalse(loader.isShowing());
    }

    @Test
    public void signInThroughVk() throws Exception {
        start();
        openFromMenu(MainActivity.FRAGMENT_LOGIN);
        click(R.id.button_log_in_vk);
        // The VK button opens an AuthDialog around a WebView; followAuthorizationPage plays the
        // page load and its redirect, after which the dialog must be closed.
        AuthDialog dialog = (AuthDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        followAuthorizationPage(dialog);
        assertFalse(dialog.isShowing());
        awaitView(6206);
        final User user = UserController.getInstance().getCurrentUser();
        assertTrue(user.joinVk);
        assertEquals(MainActivity.FRAGMENT_MAIN, currentScreen(activity));
        // The avatar comes from VK (the stand-in's getProfiles) with the stored token.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return user.avatar != null && user.avatar.startsWith(server.baseUrl() + "img/vk");
            }
        });
    }

    @Test
    public void signInThroughFacebook() throws Exception {
        start();
        openFromMenu(MainActivity.FRAGMENT_LOGIN);
        // The Facebook LoginButton is found among the siblings of the e-mail login button, since
        // the test looks it up by type rather than by id.
        ViewGroup column = (ViewGroup) view(R.id.button_log_in).getParent();
        for (int i = 0; i < column.getChildCount(); i++) {
            if (column.getChildAt(i) instanceof LoginButton) {
                column.getChildAt(i).performClick();
            }
        }
        awaitView(6206);
        // Idling after the message lets the UI work it posted finish before the screen is checked.
        idle();
        assertTrue(UserController.getInstance().getCurrentUser().joinFb);
        assertEquals(MainActivity.FRAGMENT_MAIN, currentScreen(activity));
    }

    @Test
    public void withSubscriptionLoginAndRegistrationAskToMerge() throws Exception {
        String email = register();
        start();
        // With an active subscription both registering and logging in must ask whether to merge
        // the account.
        subscribe();
        openFromMenu(MainActivity.FRAGMENT_LOGIN);
        type(R.id.input_email, "new-" + email);
        type(R.id.input_password, PASSWORD);
        click(R.id.button_registration);
        click(R.id.button_register);
        // Registering with the negative answer gives a session that is kept to prove later that no
        // merge request carried it.
        answerMerge(DialogInterface.BUTTON_NEGATIVE);
        awaitView(2011);
        String noMerge = UserController.getInstance().getCurrentUser().session;

        // Screen 12, opened the same way in the profile test, has the logout button, which returns
        // to the login screen.
        openFromMenu(12);
        click(R.id.button_logout);
        assertEquals(MainActivity.FRAGMENT_LOGIN, currentScreen(activity));
        type(R.id.input_email, email);
        type(R.id.input_password, PASSWORD);
        click(R.id.button_log_in);
        answerMerge(DialogInterface.BUTTON_POSITIVE);
        awaitView(6206);
        String merged = UserController.getInstance().getCurrentUser().session;
        boolean mergedSent = false;
        // Every logged request is scanned: none may pair the merge route with the unmerged
        // session, and at least one must pair it with the merged one.
        for (String request : server.requests()) {
            assertFalse(request.contains("verimatrix/merge") && request.contains(noMerge));
            mergedSent |= request.contains("verimatrix/merge") && request.contains(merged);
        }
        assertTrue(mergedSent);
    }

    @Test
    public void registration() throws Exception {
        String taken = register();
        start();
        openFromMenu(MainActivity.FRAGMENT_LOGIN);
        // An incomplete e-mail is carried over to the registration screen, which must show its
        // error icon for it.
        type(R.id.input_email, "someone@");
        click(R.id.button_registration);
        assertEquals(MainActivity.FRAGMENT_REGISTRATION, currentScreen(activity));
        assertEquals("someone@", text(R.id.input_email));
        assertEquals(View.VISIBLE, view(R.id.error_icon).getVisibility());

        TextView agreement = (TextView) view(R.id.agreement);
        Spanned link = (Spanned) agreement.getText();
        // The agreement link is a ClickableSpan inside the text, so its onClick is invoked
        // directly with the TextView instead of clicking a view.
        link.getSpans(0, link.length(), ClickableSpan.class)[0].onClick(agreement);
        idle();
        assertEquals(MainActivity.FRAGMENT_AGREEMENT, currentScreen(activity));
        String page = shadowOf((WebView) view(R.id.text_agreement_web)).getLastLoadedUrl();
        assertEquals("file:///android_asset/agreement.htm", page);
        // The asset is read to its end (the \A delimiter takes the whole stream) and must contain
        // the agreement heading, so the loaded URL points at a real page.
        InputStream asset = activity.getAssets().open("agreement.htm");
        assertTrue(new Scanner(asset, "UTF-8").useDelimiter("\\A").next().contains("Пользовательское соглашение"));
        activity.onBackPressed();
        idle();
        assertEquals(MainActivity.FRAGMENT_REGISTRATION, currentScreen(activity));

        type(R.id.input_password, PASSWORD);
        click(R.id.button_register);
        // With the bad e-mail still typed the toast is already shown after click's idle, without
        // waiting for any message.
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.invalid_email_or_password)));

        // An e-mail register() has already used must be refused, leaving the user on the
        // registration screen.
        type(R.id.input_email, taken);
        click(R.id.button_register);
        awaitView(2012);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Пользователь с таким email уже зарегистрирован"));
        assertEquals(MainActivity.FRAGMENT_REGISTRATION, currentScreen(activity));

        String email = "reg-" + taken;
        type(R.id.input_email, email);
        assertEquals(View.GONE, view(R.id.error_icon).getVisibility());
        ((ViewGroup) view(R.id.switcher)).getChildAt(0).performClick();
        click(R.id.button_register);
        awaitView(2011);
        idle();
        // A successful registration lands on the settings screen rather than the main one.
        assertEquals(MainActivity.FRAGMENT_SETTINGS, currentScreen(activity));
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.thx_for_registration)));
        assertEquals(email, UserController.getInstance().getCurrentUser().email);
        assertTrue(lastRequest("user/register").contains("subscribe=0"));
    }

    @Test
    public void restorePassword() throws Exception {
        String email = register();
        start();
        openFromMenu(MainActivity.FRAGMENT_LOGIN);
        type(R.id.input_email, email);
        click(R.id.button_restore_password);
        assertEquals(MainActivity.FRAGMENT_RESTORE_PASSWORD, currentScreen(activity));
        assertEquals(email, text(R.id.input_email));

        // A well-formed but unknown address must get the inline error_message text instead of a
        // toast.
        type(R.id.input_email, "nobody-" + email);
        click(R.id.button_restore_password);
        awaitView(2015);
        idle();
        assertEquals(View.VISIBLE, view(R.id.error_message).getVisibility());
        assertEquals(activity.getString(R.string.error_no_such_email), text(R.id.error_message));

        // A malformed address shows the error icon, and pressing restore must not report success.
        type(R.id.input_email, "nobody");
        assertEquals(View.VISIBLE, view(R.id.error_icon).getVisibility());
        click(R.id.button_restore_password);
        awaitView(2015);
        assertFalse(ShadowToast.showedToast(activity.getString(R.string.password_restored)));

        // Only the registered address restores the password and sends the user back to login.
        type(R.id.input_email, email);
        assertEquals(View.GONE, view(R.id.error_icon).getVisibility());
        click(R.id.button_restore_password);
        awaitView(2014);
        idle();
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.password_restored)));
        assertEquals(MainActivity.FRAGMENT_LOGIN, currentScreen(activity));
    }

    @Test
    public void profileLocksTheChannelsThatItDims() throws Exception {
        User user = loginAs(register());
        // 22 channels are created on the server for this user; with the 2 local ones added below
        // the profile list must reach 24 rows, which waitFor polls for.
        for (int i = 0; i < 22; i++) {
            post("music/user/channel/add", "session=" + user.session + "&title=ch" + i);
        }
        // The two local channels are added through the download manager under ids -7 and -8.
        IviDownloadManager.getInstance().addLocalChannelIfNotExist(-7, "local1", null);
        IviDownloadManager.getInstance().addLocalChannelIfNotExist(-8, "local2", null);
        start();
        openFromMenu(12);
        assertEquals(user.getUserName(), text(R.id.username));
        assertEquals(user.avatar, urlOf(view(R.id.user_avatar)));

        // Unpaid: of 22 remote channels rows 0-1 are past the free 20, and the local 22-23 are
        // locked too; each of them is dimmed and opens the purchase dialog.
        final ListView list = (ListView) view(R.id.list_view);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() == 24;
            }
        });
        // Rows 1 and 23 must be locked and row 2 open. A locked row has a foreground on its fade
        // layer and shows the purchase dialog while staying on screen 12. The open row moves to
        // screen 17.
        for (int row : new int[]{1, 23, 2}) {
            boolean locked = row != 2;
            FrameLayout fade = (FrameLayout) list.getAdapter().getView(row, null, list).findViewById(R.id.fade);
            assertEquals(locked, fade.getForeground() != null);
            tapRow(list, row);
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals(locked, dialog instanceof BuyFvodDialog && dialog.isShowing());
            assertEquals(locked ? 12 : 17, currentScreen(activity));
            dialog.dismiss();
        }
        // Row 2 was tapped last, so the top of the activity's back stack holds its channel under
        // param_channel.
        assertEquals("ch2", ((UserChannel) stackTop().getParcelable("param_channel")).title);

        // Back returns to the profile, where logout must clear the user and point the first menu
        // row at the login screen again.
        activity.onBackPressed();
        idle();
        click(R.id.button_logout);
        assertNull(UserController.getInstance().getCurrentUser());
        assertEquals(MainActivity.FRAGMENT_LOGIN, currentScreen(activity));
        assertEquals(MainActivity.FRAGMENT_LOGIN, menuItem(0).getAttachedFragment());
    }

    @Test
    public void settingsShowVipBlockOnlyWithSubscriptionAndDeleteDownloads() throws Exception {
        User user = loginAs(register());
        // A real temporary file backs the downloaded clip, so deleting downloads can be checked on
        // disk.
        File file = File.createTempFile("clip", ".mp4");
        IviDownloadManager.getInstance().addLocalChannelIfNotExist(-7, "local", null);
        DownloadInfo info = new DownloadInfo();
        info.file = new IviFile();
        info.file.url = file.getPath();
        info.contentInfo = new MusicInfo();
        // 3500000 bytes must show as 3 in the downloaded_files_size string.
        info.contentSize = 3500000;
        // downloadRequestId is -7, the id of the local channel added above, and userId is the
        // logged-in user's id.
        info.downloadRequestId = -7;
        info.userId = user.id;
        info.setDownloadStatus(DownloadInfo.STATUS_DOWNLOADED);
        Database.getInstance().insertDownloadInfo(info);
        start();
        openFromMenu(MainActivity.FRAGMENT_SETTINGS);
        // Without a subscription the HD quality option and the Wi-Fi-only switch are hidden.
        assertFalse(view(R.id.quality_hd).isShown());
        assertFalse(view(R.id.switcher_only_wifi).isShown());
        assertEquals(activity.getString(R.string.downloaded_files_size, 3), text(R.id.text_downloaded_size));

        // Settings is left and opened again after subscribing, so it is checked as built with the
        // subscription active.
        openFromMenu(MainActivity.FRAGMENT_MAIN);
        subscribe();
        openFromMenu(MainActivity.FRAGMENT_SETTINGS);
        assertTrue(view(R.id.quality_hd).isShown());
        click(R.id.quality_hd);
        assertEquals(VIPSettings.QUALITY_HD, VIPSettings.getQuality());
        // The starting value is read first because the test only asserts that the switch flips it.
        boolean wifiOnly = VIPSettings.isViaWifiOnly();
        ((ViewGroup) view(R.id.switcher_only_wifi)).getChildAt(0).performClick();
        assertEquals(!wifiOnly, VIPSettings.isViaWifiOnly());

        // Deleting downloads must zero the size, disable the button, remove the file and leave the
        // user with no local channels.
        click(R.id.button_delete_loaded_videos);
        awaitView(2162);
        idle();
        assertEquals(activity.getString(R.string.downloaded_files_size, 0), text(R.id.text_downloaded_size));
        assertFalse(view(R.id.button_delete_loaded_videos).isEnabled());
        assertFalse(file.exists());
        assertTrue(Database.getInstance().getLocalChannels(user).isEmpty());
    }

    @Test
    public void settingsLinkVkAndFacebook() throws Exception {
        loginAs(register());
        start();
        openFromMenu(MainActivity.FRAGMENT_SETTINGS);
        // The VK link button starts as switch_on; linking through the dialog must relabel it
        // switched_on and disable it.
        assertEquals(activity.getString(R.string.switch_on), text(R.id.button_switch_vk));

        click(R.id.button_switch_vk);
        followAuthorizationPage((AuthDialog) ShadowDialog.getLatestDialog());
        awaitView(6206);
        idle();
        assertEquals(activity.getString(R.string.switched_on), text(R.id.button_switch_vk));
        assertFalse(view(R.id.button_switch_vk).isEnabled());

        // Facebook linking has no dialog step in this test; the click alone must end with both
        // services joined on the user.
        click(R.id.button_switch_fb);
        awaitView(6206);
        idle();
        assertEquals(activity.getString(R.string.switched_on), text(R.id.button_switch_fb));
        User user = UserController.getInstance().getCurrentUser();
        assertTrue(user.joinVk && user.joinFb);
    }

    @Test
    public void feedback() throws Exception {
        User user = loginAs(register());
        start();
        openFromMenu(MainActivity.FRAGMENT_FEEDBACK);
        // Name and e-mail are prefilled from the logged-in user.
        assertEquals(user.getUserName(), text(R.id.input_name));
        assertEquals(user.email, text(R.id.input_email));
        Button send = (Button) view(R.id.button_send);
        // Send must be enabled only while the message text is non-empty.
        assertFalse(send.isEnabled());
        type(R.id.input_text, "Не играет клип");
        assertTrue(send.isEnabled());
        type(R.id.input_text, "");
        assertFalse(send.isEnabled());

        type(R.id.input_text, "Не играет клип");
        click(R.id.button_send);
        awaitView(2141);
        idle();
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.send_message_ok)));
        // The test server records each feedback form; the last one must carry the user's e-mail
        // and the typed text.
        Map<String, String> sent = server.feedback().get(server.feedback().size() - 1);
        assertEquals(user.email, sent.get("email"));
        assertTrue(sent.get("text").contains("Не играет клип"));

        // Pointing the server property at an unreachable port makes the next send fail, which must
        // show the generic error toast; closeApp restores the property.
        System.setProperty(BaseRequester.SERVER_PROPERTY, "http://127.0.0.1:1/");
        type(R.id.input_text, "Ещё раз");
        click(R.id.button_send);
        awaitView(2142);
        idle();
        assertEquals(activity.getString(R.string.error), ShadowToast.getTextOfLatestToast());
    }

    private void start() {
        // setup runs the activity through create, start and resume; idling five seconds of looper
        // time then lets the start-up work posted to the main thread run.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls the condition every 20 ms of real time, idling the main looper between checks so
     * posted callbacks run, and fails after 20 seconds; the sleep is real so work off the main
     * thread can progress.
     */
    private void waitFor(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                fail("condition not met");
            }
            idle();
            Thread.sleep(20);
        }
    }

    private View view(int id) {
        // Lookups are limited to fragment_container, so views with the same id in the menus are
        // not matched.
        return activity.findViewById(R.id.fragment_container).findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void type(int id, String text) {
        ((EditText) view(id)).setText(text);
    }

    private void click(int id) {
        view(id).performClick();
        // Idling after the click runs what it posted before the caller asserts.
        idle();
    }

    private MenuItem menuItem(int row) {
        return (MenuItem) mainMenu().getAdapter().getItem(row);
    }

    private ListView mainMenu() {
        // Descends through first children of main_menu until it reaches a ListView, whatever
        // wrappers sit around it.
        ViewGroup menu = (ViewGroup) activity.findViewById(R.id.main_menu);
        while (!(menu instanceof ListView)) {
            menu = (ViewGroup) menu.getChildAt(0);
        }
        return (ListView) menu;
    }

    /** Taps the main menu's row that opens the screen. */
    private void openFromMenu(int screen) {
        // Fails the test naming the screen number when no row is attached to it.
        ListView menu = mainMenu();
        for (int row = 0; row < menu.getAdapter().getCount(); row++) {
            Object item = menu.getAdapter().getItem(row);
            if (item instanceof MenuItem && ((MenuItem) item).getAttachedFragment() == screen) {
                tapRow(menu, row);
                return;
            }
        }
        fail("no menu row for screen " + screen);
    }

    private static void tapRow(ListView list, int row) {
        // The row view is built fresh from the adapter rather than taken from the screen, so rows
        // not laid out can be tapped too; the position also serves as the id.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        idle();
    }

    @SuppressWarnings("unchecked")
    private Bundle stackTop() throws Exception {
        // Reads GrandActivity's private stack by reflection and returns the bundle of its top
        // entry, the arguments of the screen last opened.
        Field stack = GrandActivity.class.getDeclaredField("stack");
        stack.setAccessible(true);
        return ((Stack<GrandActivity.StackElement>) stack.get(activity)).peek().bundle;
    }

    private static String urlOf(View image) throws Exception {
        // mUrl is private in BaseAsyncImageView; reading it shows which image URL was set without
        // loading the image.
        Field url = BaseAsyncImageView.class.getDeclaredField("mUrl");
        url.setAccessible(true);
        return (String) url.get(image);
    }

    private void answerMerge(int button) {
        // Asserts the latest AlertDialog is the merge question before pressing the given button.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.merge_account_message), shadowOf(dialog).getMessage().toString());
        dialog.getButton(button).performClick();
        idle();
    }

    /** Gives this device a subscription on the server and lets the app load it. */
    private void subscribe() throws Exception {
        // The server is given a subscription for this device's uid with a window around the
        // present; requestUpdate makes the app fetch it, and waitFor polls until it is active.
        server.setFvod(BaseUtils.getOrCreateUid(), "2000-01-01 00:00:00", "2099-01-01 00:00:00");
        FvodController.requestUpdate();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return FvodController.getInstance().isFvodActive();
            }
        });
    }

    /**
     * What the WebView does with the authorization page: loads it (from the VK stand-in, never
     * VK's host) and offers the redirect it answers with to the page's client.
     */
    private static void followAuthorizationPage(AuthDialog dialog) throws Exception {
        WebView web = dialog.getWebView();
        // Spaces in the loaded URL are encoded as %20 so that URL and HttpURLConnection accept it.
        String page = shadowOf(web).getLastLoadedUrl().trim().replace(" ", "%20");
        assertTrue(page.startsWith(server.baseUrl() + "vk/oauth.vk.com/authorize?"));
        HttpURLConnection connection = (HttpURLConnection) new URL(page).openConnection();
        // Redirects are not followed, so the 302's Location can be handed to the WebViewClient as
        // the WebView would pass it.
        connection.setInstanceFollowRedirects(false);
        assertEquals(302, connection.getResponseCode());
        String redirect = connection.getHeaderField("Location");
        connection.disconnect();
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect);
        idle();
    }

    /** Registers a new user on the server (as if on another device) and returns the e-mail. */
    private static String register() throws Exception {
        // Eight characters of a random UUID keep each address unique among tests sharing one
        // server.
        String email = "u" + UUID.randomUUID().toString().substring(0, 8) + "@example.ru";
        post("user/register", "email=" + email + "&password=" + PASSWORD);
        return email;
    }

    /** The app starts logged in as this user. */
    private static User loginAs(String email) throws Exception {
        // The session from the login answer is expanded into a full User through Requester and
        // made current, so the app starts logged in without going through the UI.
        String answer = post("user/login", "email=" + email + "&password=" + PASSWORD);
        User user = Requester.getUser(new JSONObject(answer).getString("session"));
        UserController.getInstance().setCurrentUser(user);
        return user;
    }

    private static String post(String route, String form) throws Exception {
        // Sends form as the UTF-8 body of a POST (setDoOutput makes it one) to mobileapi/route/
        // and reads the whole answer; the values go in as given, unencoded.
        HttpURLConnection connection = (HttpURLConnection) new URL(server.baseUrl() + "mobileapi/" + route + "/").openConnection();
        connection.setDoOutput(true);
        OutputStream out = connection.getOutputStream();
        out.write(form.getBytes("UTF-8"));
        out.close();
        String answer = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next();
        connection.disconnect();
        return answer;
    }

    private static String lastRequest(String route) {
        // Returns the last logged request containing route, or null when none does.
        String last = null;
        for (String request : server.requests()) {
            last = request.contains(route) ? request : last;
        }
        return last;
    }
}
