package ru.valvonex.framework.slidingmenu;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.RelativeLayout;

import ru.valvonex.framework.FrameworkResources;
import ru.valvonex.framework.utils.L;
import ru.valvonex.framework.widget.SearchScreenLayout;

/**
 * SlidingFragmentActivity is a base class for easy inclusion of the SlidingMenu
 * into an Activity. Simply extend this class in place of Activity and set menu
 * with {@link #setBehindContentView(View, View)}.
 * <p/>
 * Most functions in this class are delegated to {@link SlidingActivityHelper}
 * and {@link SlidingMenu}; see them for additional function APIs.
 * 
 * @see SlidingActivityHelper
 * @see SlidingMenu
 */
@SuppressLint("Registered")
public class SlidingFragmentActivity extends FragmentActivity implements SlidingActivityBase {
    protected SlidingActivityHelper mHelperMain;
    protected SlidingActivityHelper mHelperContext;
    protected boolean isEnableActivity = true;
    private AnimationSet animationFadeIn = new AnimationSet(true);
    private AnimationSet animationFadeOut;
    private Animation animationMainIn;
    private Animation animationMainOut;
    private boolean isEnable;
    private View searchView;
    private View mainView;
    public static final int DURATION = 200;

    public void setEnableActivity(boolean isEnable) {
        isEnableActivity = isEnable;
    }

    public boolean isEnableActivity() {
        return isEnableActivity;
    }

    {
        //анимация показа экрана поиска
        Animation animation = new AlphaAnimation(0f, 1f);
        // Built in an instance initializer, so each activity owns its own AnimationSets. Search
        // slides in by scaling X from 0.83 to 1 while fading. The main screen scales X toward 1.2
        // in the opposite direction. All run for DURATION ms.
        animation.setDuration(DURATION);
        animationFadeIn.addAnimation(animation);
        animation = new ScaleAnimation(0.83f, 1f, 1f, 1f);
        animation.setDuration(DURATION);
        animationFadeIn.addAnimation(animation);
        animationFadeIn.setDuration(DURATION);

        //анимация скрытия экрана поиска
        animationFadeOut = new AnimationSet(true);
        animation = new AlphaAnimation(1f, 0f);
        animation.setDuration(DURATION);
        animationFadeOut.addAnimation(animation);
        animation = new ScaleAnimation(1f, 0.83f, 1f, 1f);
        animation.setDuration(DURATION);
        animationFadeOut.addAnimation(animation);
        animationFadeOut.setDuration(DURATION);

        //анимация показа и скрытия основного экрана
        animationMainIn = new ScaleAnimation(1.2f, 1f, 1f, 1f);
        animationMainIn.setDuration(DURATION);

        animationMainOut = new ScaleAnimation(1f, 1.2f, 1f, 1f);
        animationMainOut.setDuration(DURATION);

        // The context menu stays off until setEnableContextMenu(true).
        isEnable = false;
    }

    @Override
    protected void onResume() {
        // Any exception from super.onResume is logged and swallowed.
        try {
            super.onResume();
        } catch (Exception e) {
            L.e(e);
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Helpers are created only here, after super.onCreate. setEnableActivity(false) therefore
        // has to be called before this point. When it is false, the getters return null and
        // toggle/show calls do nothing.
        if (isEnableActivity) {
            mHelperMain = new SlidingActivityHelper(this, true);
            mHelperMain.onCreate(savedInstanceState);
            mHelperContext = new SlidingActivityHelper(this, false);
            mHelperContext.onCreate(savedInstanceState);

            // Both menus use the title bitmap's height as their behind offset. A scroll scale of 0
            // keeps the behind view still while the content slides.
            final Bitmap bitmap = ((BitmapDrawable) getResources().getDrawable(FrameworkResources.R.drawable.title)).getBitmap();
            final int width = bitmap.getHeight();
            //установка левого меню (основное)
            SlidingMenu sm = getSlidingMenuMain();
            sm.setBehindOffset(width);
            sm.setBehindScrollScale(0.0f);

            //установка правого меню (контекстное)
            sm = getSlidingMenuContext();
            sm.setBehindOffset(width);
            sm.setBehindScrollScale(0f);
        }
    }

    @Override
    public void onPostCreate(final Bundle savedInstanceState) {
        // Re-nests the window: the decor's first child moves into rl under the main helper, and rl
        // moves into slidingLayout under the context helper. slidingLayout then returns to the
        // decor. The main helper must wrap before the context helper wraps rl. The theme's
        // windowBackground is copied onto the moved content.
        super.onPostCreate(savedInstanceState);

        if (isEnableActivity) {
            //layout под основное левое меню
            final TypedArray a = getTheme().obtainStyledAttributes(new int[]{android.R.attr.windowBackground});
            final int background = a.getResourceId(0, 0);
            a.recycle();
            final ViewGroup viewRoot = (ViewGroup) getWindow().getDecorView();
            final RelativeLayout rl = new RelativeLayout(this);
            rl.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            final ViewGroup content = (ViewGroup) viewRoot.getChildAt(0);
            content.setBackgroundResource(background);
            viewRoot.removeView(content);

            //layout под дополнительное правое меню
            final SearchScreenLayout slidingLayout = new SearchScreenLayout(this);

            mHelperMain.onPostCreate(savedInstanceState, rl, content);
            mHelperContext.onPostCreate(savedInstanceState, slidingLayout, rl);

            // The first child of slidingLayout after wrapping is the main screen. The search
            // screen is added above it, starting hidden.
            mainView = slidingLayout.getChildAt(0);
            searchView = getLayoutInflater().inflate(FrameworkResources.R.layout.search_screen, null);
            searchView.setVisibility(View.GONE);
            slidingLayout.addView(searchView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            viewRoot.addView(slidingLayout);
        }
    }

    @Override
    public View findViewById(final int id) {
        // Falls back to the helpers so views inside the behind menus can be found. Returns null
        // before onCreate has created the helpers.
        final View v = super.findViewById(id);
        if (v != null) {
            return v;
        }
        if (mHelperMain == null || mHelperContext == null) {
            return null;
        } else {
            final View mainMenuView = mHelperMain.findViewById(id);
            return (mainMenuView != null) ? mainMenuView : mHelperContext.findViewById(id);
        }
    }

    @Override
    public void setContentView(int id) {
        // Routes through the View overload so the content is registered with both helpers. The
        // view is inflated without a parent, so MATCH_PARENT params are supplied here.
        setContentView(getLayoutInflater().inflate(id, null), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Sets the Content view to the SlidingMenu. This simply calls the standard
     * {@link android.app.Activity#setContentView(View, android.view.ViewGroup.LayoutParams)}, but then tells the
     * {@link SlidingActivityHelper} so that it can wrap it in the SlidingMenu. Use this when it is
     * appropriate to set the entire content. Otherwise, simply use {@link android.app.Activity#setContentView(int)}
     */
    @Override
    public void setContentView(final View v, final ViewGroup.LayoutParams params) {
        super.setContentView(v, params);
        if (isEnableActivity) {
            mHelperMain.registerAboveContentView(v, params);
            mHelperContext.registerAboveContentView(v, params);
        }
    }

    /**
     * Sets the Behind View Content from layout resources. The resources will be inflated, adding all top-level views
     * to the behind views.
     *
     * @param idMain    layout resource for the main menu
     * @param idContext layout resource for the context menu
     */
    public void setBehindContentView(final int idMain, final int idContext) {
        setBehindContentView(getLayoutInflater().inflate(idMain, null), getLayoutInflater().inflate(idContext, null));
    }

    /**
     * Sets the Behind View Content views from Views, filling the parent.
     *
     * @param viewMain    view for the main menu
     * @param viewContext view for the context menu
     */
    public void setBehindContentView(final View viewMain, final View viewContext) {
        setBehindContentView(viewMain, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT), viewContext, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Sets the Behind View Content views from Views.
     *
     * @param viewMain            view for the main menu
     * @param layoutParamsMain    layout params for the main menu view
     * @param viewContext         view for the context menu
     * @param layoutParamsContext layout params for the context menu view
     */
    @Override
    public void setBehindContentView(final View viewMain, final ViewGroup.LayoutParams layoutParamsMain, final View viewContext, final ViewGroup.LayoutParams layoutParamsContext) {
        mHelperMain.setBehindContentView(viewMain, layoutParamsMain);
        mHelperContext.setBehindContentView(viewContext, layoutParamsContext);
    }

    /**
     * Gets the SlidingMenu associated with this activity.
     *
     * @return the SlidingMenu associated with this activity.
     */
    @Override
    public SlidingMenu getSlidingMenuMain() {
        return isEnableActivity ? mHelperMain.getSlidingMenu() : null;
    }

    /**
     * Gets the SlidingMenu associated with this activity.
     *
     * @return the SlidingMenu associated with this activity.
     */
    @Override
    public SlidingMenu getSlidingMenuContext() {
        return isEnableActivity ? mHelperContext.getSlidingMenu() : null;
    }

    /**
     * Toggle the SlidingMenu. If it is open, it will be closed, and vice versa.
     */
    @Override
    public void toggleMain() {
        if (isEnableActivity) {
            mHelperMain.toggle();
        }
    }

    /**
     * Toggle the SlidingMenu. If it is open, it will be closed, and vice versa.
     */
    @Override
    public void toggleContext() {
        if (isEnableActivity) {
            mHelperContext.toggle();
        }
    }

    /**
     * Close the SlidingMenu and show the content view.
     */
    @Override
    public void showAboveMain() {
        if (isEnableActivity) {
            mHelperMain.showAbove();
        }
    }

    /**
     * Close the SlidingMenu and show the content view.
     */
    @Override
    public void showAboveContext() {
        if (isEnableActivity) {
            L.e("!!!");
            mHelperContext.showAbove();
        }
    }

    /**
     * Open the SlidingMenu and show the menu view.
     */
    @Override
    public void showBehindMain() {
        if (isEnableActivity) {
            mHelperMain.showBehind();
        }
    }

    /**
     * Open the SlidingMenu and show the menu view.
     */
    @Override
    public void showBehindContext() {
        if (isEnableActivity) {
            mHelperContext.showBehind();
        }
    }

    public void setEnableContextMenu(boolean isEnable) {
        this.isEnable = isEnable;
    }

    public boolean isEnabledContext() {
        // True only when the flag is set and the main menu is fully closed.
        return isEnable && mHelperMain.isCloseFull();
    }

    public void showSearch() {
        //анимация экрана поиска
        if (searchView != null && mainView != null) {
            searchView.setVisibility(View.VISIBLE);
            searchView.startAnimation(animationFadeIn);
            //анимация основного экрана
            mainView.startAnimation(animationMainOut);
            // input_search is looked up through the findViewById override. The keyboard is forced
            // open before focus is requested.
            AutoCompleteTextView inputSearch = (AutoCompleteTextView) findViewById(FrameworkResources.R.id.input_search);
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            inputSearch.requestFocus();
        }
    }

    /**
     * Returns true only if search was visible and is now hidden, so callers can consume the back
     * press.
     */
    public boolean hideSearch() {
        if (searchView != null && searchView.getVisibility() == View.VISIBLE) {
            searchView.setVisibility(View.GONE);
            searchView.startAnimation(animationFadeOut);
            mainView.startAnimation(animationMainIn);
            return true;
        }
        return false;
    }

    @Override
    public boolean onKeyUp(final int keyCode, final KeyEvent event) {
        if (isEnableActivity) {
            // Back while search is visible hides it and consumes the key. Otherwise the main
            // helper gets the key first, then the context helper, then the default handling.
            if (keyCode == KeyEvent.KEYCODE_BACK && searchView.getVisibility() == View.VISIBLE) {
                searchView.setVisibility(View.GONE);
                searchView.startAnimation(animationFadeOut);
                mainView.startAnimation(animationMainIn);
                return true;
            }

            boolean isHandled = mHelperMain.onKeyUp(keyCode, event);
            if (isHandled) {
                return isHandled;
            }
            isHandled = mHelperContext.onKeyUp(keyCode, event);
            if (isHandled) {
                return isHandled;
            }
        }

        return super.onKeyUp(keyCode, event);
    }
}
