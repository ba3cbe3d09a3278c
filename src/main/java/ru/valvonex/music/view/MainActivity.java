/*
 * Main screen of the app: it hosts content fragments chosen by integer ids, two side menus, an
 * action bar whose content can be swapped, and the splash, tutorial and music-off dialogs.
 * onCreate builds the menu fragments and views. onPostCreate then picks the first screen from the
 * intent extras, or the main screen together with the splash. When the splash finishes,
 * onSplashFinished shows either the music-off dialog or the tutorial. Which layout gets inflated
 * decides whether the menus live in a DrawerLayout (mDrawerLayout non-null) or in a TabletScreen
 * (mTabletScreen non-null), and every toggle checks these fields in that order. Model messages
 * come in through handleMessage while the activity is subscribed to the Presenter.
 */
package ru.valvonex.music.view;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.RecognizerIntent;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.hippoapp.asyncmvp.core.PreferencesManager;
import com.hippoapp.asyncmvp.core.Presenter;

import java.util.ArrayList;

import ru.valvonex.client.view.widget.images.loader.ImageFetcher;
import ru.valvonex.framework.model.AppVersionHolder;
import ru.valvonex.framework.model.UserController;
import ru.valvonex.framework.social.FbAuthHelper;
import ru.valvonex.framework.utils.BaseUtils;
import ru.valvonex.framework.view.BaseFragment;
import ru.valvonex.framework.view.GrandActivity;
import ru.valvonex.music.R;
import ru.valvonex.music.model.FvodController;
import ru.valvonex.music.model.download.IviDownloadManager;
import ru.valvonex.music.model.value.Channel;
import ru.valvonex.music.utils.Constants;
import ru.valvonex.music.utils.ErrorHandler;
import ru.valvonex.music.utils.Utils;
import ru.valvonex.music.view.adapter.AutocompleteItemAdapter;
import ru.valvonex.music.view.fragment.DialogFragmentTutorial;
import ru.valvonex.music.view.fragment.DialogMusicOff;
import ru.valvonex.music.view.fragment.FragmentAgreement;
import ru.valvonex.music.view.fragment.FragmentArtistChannel;
import ru.valvonex.music.view.fragment.FragmentArtists;
import ru.valvonex.music.view.fragment.FragmentChannelMenu;
import ru.valvonex.music.view.fragment.FragmentChart;
import ru.valvonex.music.view.fragment.FragmentEditChannel;
import ru.valvonex.music.view.fragment.FragmentEditChannelMenu;
import ru.valvonex.music.view.fragment.FragmentFeedback;
import ru.valvonex.music.view.fragment.FragmentGenreChannel;
import ru.valvonex.music.view.fragment.FragmentGenreChannels;
import ru.valvonex.music.view.fragment.FragmentLogin;
import ru.valvonex.music.view.fragment.FragmentMain;
import ru.valvonex.music.view.fragment.FragmentMainMenu;
import ru.valvonex.music.view.fragment.FragmentNewChannel;
import ru.valvonex.music.view.fragment.FragmentNovelty;
import ru.valvonex.music.view.fragment.FragmentProfile;
import ru.valvonex.music.view.fragment.FragmentRegistration;
import ru.valvonex.music.view.fragment.FragmentRestorePassword;
import ru.valvonex.music.view.fragment.FragmentSearch;
import ru.valvonex.music.view.fragment.FragmentSettings;
import ru.valvonex.music.view.fragment.FragmentUserChannel;
import ru.valvonex.music.view.fragment.FragmentVIP;
import ru.valvonex.music.view.fragment.FragmentVkChannel;
import ru.valvonex.music.view.widget.ActionBarDrawerToogle;
import ru.valvonex.music.view.widget.ActionBarTabletScreenListener;
import ru.valvonex.music.view.widget.SearchInputActionHandler;
import ru.valvonex.music.view.widget.SplashScreen;
import ru.valvonex.music.view.widget.TabletScreen;

public class MainActivity extends BaseActivity implements SplashScreen.OnSplashFinishedListener, View.OnClickListener, Handler.Callback {
    /**
     * Read in onActivityResult from the video player's result; when true, the activity runs its
     * back navigation.
     */
    public static final String EXTRA_CLOSE_WIZARD = "EXTRA_CLOSE_WIZARD";
    /**
     * Int extra naming a FRAGMENT_* id; Bundle.getInt returns 0 when it is absent, so a missing
     * key counts as "no fragment requested".
     */
    public static final String EXTRA_FRAGMENT = "EXTRA_FRAGMENT";
    public static final String EXTRA_FRAGMENT_BUNDLE = "EXTRA_FRAGMENT_BUNDLE";

    /**
     * Fragment ids that createFragment understands. They must stay positive, because intent
     * routing ignores ids of 0 or less.
     */
    public static final int FRAGMENT_MAIN = 1;
    public static final int FRAGMENT_LOGIN = 2;
    public static final int FRAGMENT_RESTORE_PASSWORD = 3;
    public static final int FRAGMENT_REGISTRATION = 4;
    public static final int FRAGMENT_AGREEMENT = 5;
    public static final int FRAGMENT_CHART = 6;
    public static final int FRAGMENT_NOVELTY = 7;
    public static final int FRAGMENT_GENRE_CHANNELS = 8;
    public static final int FRAGMENT_ARTISTS = 9;
    public static final int FRAGMENT_GENRE_CHANNEL = 10;
    public static final int FRAGMENT_ARTIST_CHANNEL = 11;
    public static final int FRAGMENT_PROFILE = 12;
    public static final int FRAGMENT_FEEDBACK = 13;
    public static final int FRAGMENT_SETTINGS = 14;
    public static final int FRAGMENT_NEW_CHANNEL = 15;
    public static final int FRAGMENT_SEARCH = 16;
    public static final int FRAGMENT_USER_CHANNEL = 17;
    public static final int FRAGMENT_EDIT_CHANNEL = 18;
    public static final int FRAGMENT_VK_CHANNEL = 19;
    public static final int FRAGMENT_VIP = 20;

    /**
     * Created once per activity instance in onCreate and reused each time initViews re-inflates
     * the layout.
     */
    private FragmentMainMenu mFragmentMainMenu;
    private FragmentChannelMenu mFragmentChannelMenu;
    private FragmentEditChannelMenu mFragmentEditChannelMenu;

    /**
     * Only the views found in the inflated layout are set; on the phone layout the tablet fields
     * stay null, and the drawer fields can stay null on the tablet layout.
     */
    private TabletScreen mTabletScreen;
    private ActionBarDrawerToogle mDrawerToogle;
    private ActionBarTabletScreenListener mActionBarTabletScreenListener;
    private SplashScreen mSplashScreen;
    private DrawerLayout mDrawerLayout;
    /**
     * Rebuilt by syncActionBarState after every action bar change; both are null when the current
     * action bar has no search_input view.
     */
    private AutoCompleteTextView mActionSearchInput;
    private SearchInputActionHandler mSearchActionHandler;
    /**
     * Slide the edit-channel menu in over the context menu container and back out again.
     */
    private Animation mTranslateShowAnimation;
    private Animation mTranslateHideAnimation;
    /**
     * Set true in onStop and false only in onResume; handleMessage reads it to skip the error
     * handler while the screen is not visible.
     */
    private boolean mIsStopped = false;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        setEnableActivity(false);
        super.onCreate(savedInstanceState);
        // Subscribing makes handleMessage receive Presenter messages; onDestroy undoes this.
        Presenter.getInst().subscribe(this);
        setScreenOrientation();
        // The menu fragments and animations must exist before initViews, which calls setUp on the
        // menus and places them into their containers.
        mFragmentMainMenu = new FragmentMainMenu();
        mFragmentChannelMenu = new FragmentChannelMenu();
        mFragmentEditChannelMenu = new FragmentEditChannelMenu();

        mTranslateShowAnimation = AnimationUtils.loadAnimation(this, R.anim.show_translate_anim);
        mTranslateHideAnimation = AnimationUtils.loadAnimation(this, R.anim.hide_translate_anim);
        initViews();
        // Asks for a model update and starts the download progress service each time the activity
        // is created.
        FvodController.requestUpdate();
        IviDownloadManager.getInstance().startProgressService();
    }

    @Override
    public void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // A positive EXTRA_FRAGMENT opens that screen with EXTRA_FRAGMENT_BUNDLE and returns
        // early, so the splash and the network toast are skipped. For example, extras with
        // EXTRA_FRAGMENT = 6 open the chart directly.
        final Bundle b = getIntent().getExtras();
        if (b != null) {
            final int idFragment = b.getInt(EXTRA_FRAGMENT);
            if (idFragment > 0) {
                showFragTwo(b.getBundle(EXTRA_FRAGMENT_BUNDLE), idFragment);
                return;
            }
        }
        // Если не пришло намерение, то запускаем приложение естественным способом
        showFragTwo(null, FRAGMENT_MAIN);

        // The splash appears only on a fresh start, not when the activity is recreated from saved
        // state. Its listener later calls onSplashFinished.
        if (savedInstanceState == null) {
            mSplashScreen = new SplashScreen(this, R.layout.splash);
            mSplashScreen.setOnSplashFinishedListener(this);
            mSplashScreen.showWithHideDelay();
        }

        if (!BaseUtils.isNetworkAvailable(this)) {
            Toast.makeText(this, R.string.error_no_connection, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // Uses the same routing as onPostCreate but has no fallback, so an intent without a
        // positive id leaves the current screen as it is.
        final Bundle b = intent.getExtras();
        if (b != null) {
            final int idFragment = b.getInt(EXTRA_FRAGMENT);
            if (idFragment > 0) {
                showFragTwo(b.getBundle(EXTRA_FRAGMENT_BUNDLE), idFragment);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        mIsStopped = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        mIsStopped = false;
    }

    @Override
    protected void onDestroy() {
        // Unsubscribes before teardown so no more messages reach this instance, and closes the
        // shared image fetcher.
        Presenter.getInst().unsubscribe(this);
        ImageFetcher.getInstance().close();
        super.onDestroy();
    }

    private void initViews() {
        // On tablets, onConfigurationChanged calls this again, which re-inflates the whole content
        // view and puts the existing menu fragments back into the new containers.
        setContentView(R.layout.activity_main);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (mDrawerLayout != null) {
            mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow_right, GravityCompat.START);
            mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow_left, GravityCompat.END);
            // The main menu is placed on the left edge and the channel menu on the right, matching
            // the START and END shadows set just above.
            mFragmentMainMenu.setUp(Gravity.LEFT, mDrawerLayout);
            mFragmentChannelMenu.setUp(Gravity.RIGHT, mDrawerLayout);
            // Anonymous toggle subclass that also keeps the action bar's context button selected
            // while the right-hand menu is open.
            mDrawerToogle = new ActionBarDrawerToogle(this, mDrawerLayout, R.drawable.ic_drawer) {
                @Override
                public void onDrawerOpened(final View drawerView) {
                    super.onDrawerOpened(drawerView);
                    // Only the context_menu drawer affects the button; opening the main menu
                    // leaves its state unchanged.
                    if (drawerView.getId() == R.id.context_menu) {
                        updateContextButton(true);
                    }
                }

                @Override
                public void onDrawerClosed(final View drawerView) {
                    super.onDrawerClosed(drawerView);
                    if (drawerView.getId() == R.id.context_menu) {
                        updateContextButton(false);
                    }
                }
            };

            // syncState brings the toggle indicator in line with whether a drawer is currently
            // open.
            mDrawerLayout.setDrawerListener(mDrawerToogle);
            mDrawerToogle.syncState();
        }
        // Runs for both layouts; it does nothing when the layout has no tablet_container.
        initTabletUI();
        // Both layouts provide main_menu and context_menu containers, so the menu fragments are
        // placed the same way on phones and tablets.
        getFragmentHelper().replaceFragment(mFragmentMainMenu, R.id.main_menu);
        getFragmentHelper().replaceFragment(mFragmentChannelMenu, R.id.context_menu);
    }

    private void initTabletUI() {
        final boolean isLand = Utils.isLand();
        mTabletScreen = (TabletScreen) findViewById(R.id.tablet_container);
        if (mTabletScreen != null) {
            mTabletScreen.setOrientation(isLand ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
            final View mainMenu = findViewById(R.id.main_menu);
            final View contextMenu = findViewById(R.id.context_menu);
            final Point size = Utils.getDisplaySize();
            // Each menu takes 25% of the display width in landscape and 50% in portrait, with the
            // cast truncating. For example, a 1280-pixel landscape width gives 1280*25/100 = 320,
            // and an 800-pixel portrait width gives 400.
            final int currentWidth = (int) (((isLand ? 25 : 50) * size.x) / 100.0f);
            mainMenu.getLayoutParams().width = currentWidth;
            contextMenu.getLayoutParams().width = currentWidth;
            mTabletScreen.setMenuWidths(currentWidth);
            mTabletScreen.setOrientation(isLand ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
            // A new listener is created on every call, so after a re-inflate it is bound to the
            // new TabletScreen.
            mActionBarTabletScreenListener = new ActionBarTabletScreenListener(this, mTabletScreen);
            mTabletScreen.setOnMenuStateChangedListener(mActionBarTabletScreenListener);
        }
    }

    /**
     * Closes both sides at once; on the tablet layout, where there is no drawer, it does nothing.
     */
    public void closeDrawer() {
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
            mDrawerLayout.closeDrawer(GravityCompat.END);
        }
    }

    public View getActionBarView() {
        return findViewById(R.id.action_bar_container);
    }

    public void setActionBarView(final int idLayout) {
        setActionBarView(idLayout, true);
    }

    public void setActionBarView(final int idLayout, final boolean removeOther) {
        // View.findViewById returns the view itself when its id matches, so this is the container
        // returned by getActionBarView.
        final ViewGroup actionBarContainer = (ViewGroup) getActionBarView().findViewById(R.id.action_bar_container);
        // With removeOther false the new layout is appended to what is already shown;
        // showActionSearch uses this to lay the search bar over the current bar.
        if (removeOther) {//remove all action bar, then create new
            actionBarContainer.removeAllViews();
        }
        getLayoutInflater().inflate(idLayout, actionBarContainer);
        // The newly inflated views need the drawer or tablet indicator state and the search wiring
        // applied again.
        syncActionBarState();
    }

    private void syncActionBarState() {
        // mDrawerToogle exists exactly when mDrawerLayout does, and the tablet listener exactly
        // when mTabletScreen does, so these null checks guard the right objects.
        if (mDrawerLayout != null) {
            mDrawerToogle.syncState();
        }
        if (mTabletScreen != null) {
            mActionBarTabletScreenListener.syncState();
        }

        mActionSearchInput = (AutoCompleteTextView) getActionBarView().findViewById(R.id.search_input);
        // The handler is cleared first so that a handler from a previous bar never receives voice
        // results once the search field is gone.
        mSearchActionHandler = null;
        if (mActionSearchInput != null) {
            mActionSearchInput.setDropDownBackgroundResource(R.drawable.autocomplete_dropdown);
            mSearchActionHandler = new SearchInputActionHandler(this, mActionSearchInput);
            mActionSearchInput.setAdapter(new AutocompleteItemAdapter(this, R.layout.item_autocomplete));
            mActionSearchInput.setOnEditorActionListener(mSearchActionHandler);
            mActionSearchInput.setOnItemClickListener(mSearchActionHandler);
        }
    }

    /**
     * Shows the back button instead of the main menu button in the action bar, or the other way round.
     *
     * @param enabled
     */
    public void displayHomeAsUp(final boolean enabled) {
        final View actionBar = getActionBarView();
        if (actionBar != null) {
            // Each button is optional in the current action bar layout. When enabled is true, back
            // is shown and the menu button hidden.
            if (actionBar.findViewById(R.id.button_back) != null) {
                actionBar.findViewById(R.id.button_back).setVisibility(enabled ? View.VISIBLE : View.GONE);
            }
            if (actionBar.findViewById(R.id.button_main_menu) != null) {
                actionBar.findViewById(R.id.button_main_menu).setVisibility(enabled ? View.GONE : View.VISIBLE);
            }
        }
    }

    private void setScreenOrientation() {
        // Phones are locked to portrait. Tablets may rotate, and onConfigurationChanged rebuilds
        // their layout.
        if (!BaseUtils.isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public void onSplashFinished() {

        // When the version info reports music as off, the screen is locked to portrait even on
        // tablets, the blocking dialog is shown and the tutorial is skipped.
        if (AppVersionHolder.getInfoSync().musicOff) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            showMusicOff();
            return;
        }

        showTutorialIfNeeded();
    }

    public void showTutorialIfNeeded() {
        // The flag defaults to true and is written false right after the dialog is shown, so the
        // tutorial appears once, even if the user dismisses it at once.
        final boolean showTutorial = PreferencesManager.getInst().get("pref_show_tutorial", true);
        if (showTutorial) {
            final DialogFragmentTutorial dialog = new DialogFragmentTutorial(this);
            dialog.show(getSupportFragmentManager(), "tutorial");

            PreferencesManager.getInst().put("pref_show_tutorial", false);
        }
    }

    public void showMusicOff() {
        final DialogMusicOff dialog = new DialogMusicOff();
        dialog.show(getSupportFragmentManager(), "musicOff");
    }

    @Override
    protected int getMainFragmentIndex() {
        // The base activity uses this id for its home screen.
        return FRAGMENT_MAIN;
    }

    @Override
    protected int getFragmentContainerId() {
        return R.id.fragment_container;
    }

    @Override
    protected void setMenuSelection(final Bundle args, final int name) {
        // Both menus highlight the entry that matches the fragment id and its arguments.
        mFragmentMainMenu.setSelByFragmentName(name, args);
        mFragmentChannelMenu.setSelByFragmentName(name, args);
    }

    @Override
    public BaseFragment createFragment(final int index) {
        // Any id outside 1 to 20 falls through the switch and returns null.
        BaseFragment fragment = null;
        switch (index) {
            case FRAGMENT_MAIN:
                fragment = new FragmentMain();
                break;
            case FRAGMENT_LOGIN:
                fragment = new FragmentLogin();
                break;
            case FRAGMENT_AGREEMENT:
                fragment = new FragmentAgreement();
                break;
            case FRAGMENT_REGISTRATION:
                fragment = new FragmentRegistration();
                break;
            case FRAGMENT_RESTORE_PASSWORD:
                fragment = new FragmentRestorePassword();
                break;
            case FRAGMENT_CHART:
                fragment = new FragmentChart();
                break;
            case FRAGMENT_NOVELTY:
                fragment = new FragmentNovelty();
                break;
            case FRAGMENT_GENRE_CHANNELS:
                fragment = new FragmentGenreChannels();
                break;
            case FRAGMENT_ARTISTS:
                fragment = new FragmentArtists();
                break;
            case FRAGMENT_GENRE_CHANNEL:
                fragment = new FragmentGenreChannel();
                break;
            case FRAGMENT_ARTIST_CHANNEL:
                fragment = new FragmentArtistChannel();
                break;
            case FRAGMENT_PROFILE:
                fragment = new FragmentProfile();
                break;
            case FRAGMENT_FEEDBACK:
                fragment = new FragmentFeedback();
                break;
            case FRAGMENT_SETTINGS:
                fragment = new FragmentSettings();
                break;
            case FRAGMENT_NEW_CHANNEL:
                fragment = new FragmentNewChannel();
                break;
            case FRAGMENT_SEARCH:
                fragment = new FragmentSearch();
                break;
            case FRAGMENT_USER_CHANNEL:
                fragment = new FragmentUserChannel();
                break;
            case FRAGMENT_EDIT_CHANNEL:
                fragment = new FragmentEditChannel();
                break;
            case FRAGMENT_VK_CHANNEL:
                fragment = new FragmentVkChannel();
                break;
            case FRAGMENT_VIP:
                fragment = new FragmentVIP();
                break;
        }
        return fragment;
    }

    @Override
    public void onClick(final View v) {
        // Click dispatch by view id for the action bar and menu buttons.
        switch (v.getId()) {
            case R.id.button_edit_channels:
                // Offline, this click does nothing. A logged-in user gets the edit menu slid over
                // the context menu under its TAG; anyone else is sent to login with the channel
                // menu's default bundle.
                if (BaseUtils.isNetworkAvailable(this)) {
                    final boolean authorised = UserController.getInstance().getCurrentUser() != null;
                    if (authorised) {
                        getFragmentHelper().addFragment(mFragmentEditChannelMenu, FragmentEditChannelMenu.TAG, R.id.context_menu, mTranslateShowAnimation);
                    } else {
                        showFragTwo(mFragmentChannelMenu.getDefBundle(), FRAGMENT_LOGIN);
                    }
                }
                break;
            case R.id.button_done:
                // The channel list is refreshed before the edit overlay, found by the same TAG, is
                // slid away.
                mFragmentChannelMenu.refresh();
                getFragmentHelper().removeFragment(FragmentEditChannelMenu.TAG, R.id.context_menu, mTranslateHideAnimation);
                break;
            case R.id.button_main_menu:
                toggleMain();
                break;
            case R.id.button_search:
                if (BaseUtils.isNetworkAvailable(this)) {
                    // Drawers close first so the search bar is not hidden behind an open menu.
                    closeDrawer();
                    showActionSearch();
                }
                break;
            case R.id.search_button_voice:
                // Free-form speech recognition. The result comes back in onActivityResult under
                // VOICE_SEARCH_MENU.
                final Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                startActivityForResult(intent, Constants.VOICE_SEARCH_MENU);
                break;
            case R.id.button_back:
                onBackPressed();
                break;

            case R.id.button_context_menu:
                toggleContext();
                break;
        }
    }

    public void showActionSearch() {
        // setActionBarView runs syncActionBarState, which sets mActionSearchInput from the search
        // layout just added, so the focus request below targets the new field.
        setActionBarView(R.layout.action_bar_search, false);
        mActionSearchInput.requestFocus();
        //Open Keyboard
        final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.showSoftInput(mActionSearchInput, 0);
    }

    public boolean removeActionSearch() {
        boolean removed = false;
        // Returns true only when a search bar was present and removed; onBackPressed uses this to
        // consume the back press.
        final View actionBar = this.getActionBarView().findViewById(R.id.action_bar_search);
        if (actionBar != null) {
            //Hide Keyboard
            final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mActionSearchInput.getWindowToken(), 0);
            ((ViewGroup) this.getActionBarView()).removeView(actionBar);

            removed = true;
        }
        return removed;
    }

    @Override
    public void toggleMain() {
        // The drawer is checked first; the tablet screen is used only when there is no drawer.
        if (mDrawerLayout != null) {
            toogleDrawer(GravityCompat.START);
        } else if (mTabletScreen != null) {
            mTabletScreen.toogleMain();
        }
    }

    @Override
    public void toggleContext() {
        if (mDrawerLayout != null) {
            toogleDrawer(GravityCompat.END);
        } else if (mTabletScreen != null) {
            mTabletScreen.toogleContext();
        }
    }

    /**
     * An open drawer on the requested side is closed. Otherwise the opposite side is closed first,
     * so at most one drawer is ever open. For example, asking for START while END is open closes
     * END and opens START.
     */
    private void toogleDrawer(final int gravity) {
        if (mDrawerLayout != null) {
            if (mDrawerLayout.isDrawerOpen(gravity)) {
                mDrawerLayout.closeDrawer(gravity);
            } else {
                mDrawerLayout.closeDrawer(gravity == GravityCompat.START ? GravityCompat.END : GravityCompat.START);
                mDrawerLayout.openDrawer(gravity);
            }
        }
    }

    private void updateContextButton(final boolean selected) {
        final View buttonContext = findViewById(R.id.button_context_menu);
        if (buttonContext != null) {
            buttonContext.setSelected(selected);
        }
    }

    /**
     * Passes the mode through to the tablet container; on the phone layout it does nothing.
     */
    public void setTabletMode(final int mode) {
        if (mTabletScreen != null) {
            mTabletScreen.setMode(mode);
        }
    }

    @Override
    public boolean onKeyUp(final int keyCode, final KeyEvent event) {
        // && binds tighter than ||, so the tablet screen handles the key first and super runs only
        // when there is no tablet screen or it returns false.
        return mTabletScreen != null && mTabletScreen.onKeyUp(keyCode, event) || super.onKeyUp(keyCode, event);
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only when a splash was created in this instance, so it can adapt to the new
        // configuration.
        if (mSplashScreen != null) {
            mSplashScreen.update();
        }
        // Tablets re-inflate the layout so the menu widths and orientation match the new
        // configuration. The top stack element is then popped and shown again, so the content
        // fragment lands in the new container with its original bundle and back-stack flag.
        if (BaseUtils.isTablet()) {
            initViews();
            final GrandActivity.StackElement lastElement = popLastElement();
            if (lastElement != null) {
                showFragTwo(lastElement.bundle, lastElement.name, lastElement.inBackStack);
            }
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The video player can ask, through EXTRA_CLOSE_WIZARD, for the screen that launched it to
        // be left.
        if (requestCode == Constants.VIDEO_PLAYER_REQUEST_CODE && data != null && data.getBooleanExtra(EXTRA_CLOSE_WIZARD, false)) {
            onBackPressed();
        }
        if (requestCode == Constants.VOICE_SEARCH_MENU && resultCode == RESULT_OK) {
            //Get the Voice results
            final ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            // The first recognised phrase is used, or null when the list is missing or empty. It
            // is forwarded only if the current action bar has a search handler.
            final String voiceRequest = matches != null && matches.size() > 0 ? matches.get(0) : null;
            if (mSearchActionHandler != null) {
                mSearchActionHandler.onVoiceSearch(voiceRequest);
            }
        }

    }

    @Override
    public boolean handleMessage(final Message msg) {
        // While stopped, errors are not passed to the error handler
        if (!mIsStopped && ErrorHandler.handleError(this, msg)) {
            return true;
        }
        switch (msg.what) {
            // Clears the main screen, shows login, calls FbAuthHelper.logoutWithoutConfirmation
            // and asks the model to refresh the user info.
            case 1010:
                clearUpMain();
                showFragTwo(null, FRAGMENT_LOGIN);
                FbAuthHelper.logoutWithoutConfirmation();
                Presenter.getInst().sendModelMessage(Constants.REQUEST_UPDATE_USER_INFOS);
                break;
            case 1054:
                Presenter.getInst().sendModelMessage(Constants.REQUEST_UPDATE_USER_INFOS);
                break;
            case Constants.PUT_ADDED_CHANNEL_ID: {

                // A non-null obj means success, and the saving flag then picks "saved" over
                // "created"; a null obj shows the error toast. The message is not consumed, so
                // false is returned.
                final boolean saving = msg.getData().getBoolean("EXTRA_CHANNEL_SAVING", false);
                final int res;
                if (msg.obj != null) {
                    res = saving ? R.string.toast_channel_saved : R.string.toast_channel_created;
                } else {
                    res = R.string.toast_channel_created_error;
                }

                Toast.makeText(this, res, Toast.LENGTH_SHORT).show();
                break;
            }
            case Constants.ADD_VIDEOS_TO_CHANNEL: {
                Channel channel = (Channel) msg.obj;
                // arg2 holds the video count. A count of 1 with arg1 equal to 0 shows the
                // already-added toast with the channel title; any other combination, for example
                // arg2 = 3, shows the generic added toast. This case always returns true.
                int videosCount = msg.arg2;

                if (videosCount == 1 && msg.arg1 == 0) {
                    Toast.makeText(this, getString(R.string.video_already_added, channel.title), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, getString(R.string.toast_video_added_to_channel), Toast.LENGTH_SHORT).show();
                }
                return true;
            }
            case Constants.CONNECTIVITY_CHANGE_OFF:
                Toast.makeText(this, R.string.error_no_connection, Toast.LENGTH_LONG).show();
                break;
            case 6207:
                // Logs out through FbAuthHelper, shows an error toast and consumes the message.
                FbAuthHelper.logoutWithoutConfirmation();
                Toast.makeText(this, "Ошибка авторизации", Toast.LENGTH_SHORT).show();
                return true;
            default:
                break;
        }
        // Every case that breaks out of the switch, including the ones that show a toast, reports
        // the message as not handled.
        return false;
    }

    @Override
    public void onBackPressed() {
        // An open menu closes first. The drawer layout would see the key only while focused,
        // which it is not in touch mode.
        if (mDrawerLayout != null && (mDrawerLayout.isDrawerOpen(GravityCompat.START) || mDrawerLayout.isDrawerOpen(GravityCompat.END))) {
            closeDrawer();
            return;
        }
        boolean parentHandled = false;
        final GrandActivity.StackElement elem = getLastElement();
        // The search screen keeps its search bar, so back goes straight to normal navigation
        // there.
        final boolean onFragmentWithSearch = elem != null && elem.name == FRAGMENT_SEARCH; // если на экране строка поиска нужно сначала обработать ее.

        if (!onFragmentWithSearch) {
            parentHandled = removeActionSearch(); // Попытка очистить строку поиска
        }

        // Removing the search bar consumes the press. For example, on the chart with the search
        // bar overlaid, the first back removes the bar and the second one navigates.
        if (!parentHandled) {
            super.onBackPressed();
        }
    }

}
