/*
 * Combines in-app billing, the Facebook session lifecycle, analytics counters and a fragment back
 * stack into one base activity. onCreate builds the billing helper and the Facebook UI helper, and
 * the later lifecycle callbacks forward to them, so onCreate must run first. Each activity result
 * goes to billing first and reaches Facebook, the superclass and fragments only when billing does
 * not claim it. An opened Facebook session drives a login or account link through FragmentLogin.
 * Touch dispatch records when the user last lifted a finger.
 */
package ru.valvonex.music.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.hippoapp.asyncmvp.core.Presenter;
import com.yandex.metrica.Counter;

import java.util.Random;

import ru.valvonex.framework.model.AppVersionHolder;
import ru.valvonex.framework.model.AppVersionInfo;
import ru.valvonex.framework.model.GAHelper;
import ru.valvonex.framework.model.UserController;
import ru.valvonex.framework.model.value.User;
import ru.valvonex.framework.utils.LoginPasswordContainer;
import ru.valvonex.framework.utils.TnsHelper;
import ru.valvonex.framework.view.GrandOneLayoutActivity;
import ru.valvonex.music.billing.BillingHelper;
import ru.valvonex.music.model.FvodController;
import ru.valvonex.music.view.fragment.FragmentLogin;

public abstract class BaseActivity extends GrandOneLayoutActivity {

    private UiLifecycleHelper mFacebookUIHelper;

    private long mLastTouch;

    private Session.StatusCallback mFacebookCallback = new Session.StatusCallback() {

        @Override
        public void call(Session session, SessionState state, Exception exception) {
            onFbSessionStateChange(session, state, exception);
        }
    };

    private BillingHelper mBillingHelper;

    public BillingHelper getBillingHelper() {
        return mBillingHelper;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBillingHelper = new BillingHelper(this);
        mBillingHelper.setup();
        mFacebookUIHelper = new UiLifecycleHelper(this, mFacebookCallback);
        mFacebookUIHelper.onCreate(savedInstanceState);
        // A launch that only brings an existing task to the front finishes at once and skips the
        // app-info request and model message 6201. Both helpers already exist, so onDestroy can
        // still release them.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
        } else {
            // The TNS open event fires only on a fresh start, not on recreation from saved state;
            // its argument is a random int in [0, 1000000000).
            if (savedInstanceState == null) TnsHelper.openApplication(new Random().nextInt(1000000000));
            requestAppInfo();
            Presenter.getInst().sendModelMessage(6201);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mFacebookUIHelper.onResume();
        Counter.sharedInstance().onResumeActivity(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mFacebookUIHelper.onPause();
        Counter.sharedInstance().onPauseActivity(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mFacebookUIHelper.onDestroy();
        mBillingHelper.destroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A true return means billing consumed the result, so the other handlers never see it.
        if (!mBillingHelper.handleActivityResult(requestCode, resultCode, data)) {
            mFacebookUIHelper.onActivityResult(requestCode, resultCode, data);
            super.onActivityResult(requestCode, resultCode, data);
            getFragmentHelper().onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mFacebookUIHelper.onSaveInstanceState(outState);
    }

    private void onFbSessionStateChange(Session session, SessionState state, Exception exception) {
        // Only the two opened states act; closed or failed states fall through and do nothing.
        if (state.equals(SessionState.OPENED_TOKEN_UPDATED) || state.equals(SessionState.OPENED)) {
            // With no user logged in this signs in; with FVOD active, the merge dialog is shown
            // instead of a direct login. A logged-in user not yet joined to Facebook (the
            // settings' link button) gets the account linked: the login merges into that user.
            User user = UserController.getInstance().getCurrentUser();
            if (user == null) {
                LoginPasswordContainer loginPasswordContainer = LoginPasswordContainer.createFacebook(session.getAccessToken());
                if (FvodController.getInstance().isFvodActive()) {
                    FragmentLogin.showMergeDialog(BaseActivity.this, loginPasswordContainer);
                } else {
                    FragmentLogin.login(loginPasswordContainer);
                }
            } else if (!user.joinFb) {
                FragmentLogin.login(LoginPasswordContainer.createFacebook(session.getAccessToken()));
            }
        }
    }

    private void requestAppInfo() {
        AppVersionHolder.load();
        AppVersionHolder.getInfo(new AppVersionHolder.IAppVersionistener() {
            @Override
            public void onInfo(AppVersionInfo info) {
                // With no GA id in the app info, GA is marked as failed rather than left
                // uninitialized.
                if (info.gaId != null) {
                    GAHelper.initialize(getApplicationContext(), info.gaId);
                } else {
                    GAHelper.failInitialize();
                }
            }
        });
    }

    public void back(int count) {
        // This pops count + 1 entries and reshows the last one popped, so the stack must hold more
        // than count entries. For example, with 5 entries and count 1, the entries at indices 4
        // and 3 are popped and the one from index 3 is shown. With 5 entries and count 5 or more,
        // nothing happens.
        if (stack.size() > count) {
            StackElement el = null;
            for (int i = 0; i < count + 1; i++) {
                el = stack.pop();
            }
            if (el != null) {
                showFragTwo(el.bundle, el.name);
            }
        }
    }

    protected void clearStack() {
        stack.clear();
    }

    public void clearUpMain() {
        // Only the entry at index 0, the one farthest from the top used by getLastElement, is
        // kept. An empty stack is left unchanged.
        if (stack.size() > 0) {
            StackElement main = stack.get(0);
            clearStack();
            stack.push(main);
        }
    }

    public StackElement popLastElement() {
        // Returns null on an empty stack instead of letting pop throw.
        return stack.size() > 0 ? stack.pop() : null;
    }

    public StackElement getLastElement() {
        return stack.size() > 0 ? stack.get(stack.size() - 1) : null;
    }

    public long getLastTouch() {
        return mLastTouch;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // While a finger is down, the value is Long.MAX_VALUE, a marker that a touch is in
                // progress. Up or cancel replaces it with the current time.
                mLastTouch = Long.MAX_VALUE;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mLastTouch = System.currentTimeMillis();
                break;
            default:
                break;
        }
        return super.dispatchTouchEvent(ev);
    }
}
