/*
 * Shows a full-screen layout over the activity's content and removes it with the splash_anim
 * animation. The constructor inflates the view and adds it hidden. showWithHideDelay makes it
 * visible and, 4000 ms later, starts the animation, whose end hides the view and notifies the
 * listener. hide() hides the view at once, without the animation or the callback.
 */
package ru.valvonex.music.view.widget;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import ru.valvonex.music.R;

public class SplashScreen implements Animation.AnimationListener {
	/**
	 * Milliseconds the splash stays fully shown before the exit animation starts.
	 */
	private static final int SPLASH_DURATION = 4000;
	private Activity mActivity;

	private int mId;

	private View mSplashView;
	private OnSplashFinishedListener mListener;
	private Animation mAnimation;

	public SplashScreen(Activity activity, int splashId) {
		mActivity = activity;
		mId = splashId;

		// Inflated without a parent, so its layout params come from addContentView below.
		mSplashView = LayoutInflater.from(activity).inflate(splashId, null);
		mSplashView.setVisibility(View.GONE);

		mActivity.addContentView(mSplashView, new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

		mAnimation = AnimationUtils.loadAnimation(activity, R.anim.splash_anim);

		mAnimation.setAnimationListener(this);
	}

	/**
	 * Does nothing while the splash is hidden; when it is visible, it removes the current view and
	 * adds a freshly inflated copy of the same layout, whose visibility is whatever the layout
	 * itself declares.
	 */
	public void update() {
		if (mSplashView.getVisibility() == View.VISIBLE) {
			ViewGroup parent = (ViewGroup) mSplashView.getParent();
			if (parent != null) {
				parent.removeView(mSplashView);
			}
			mSplashView = mActivity.getLayoutInflater().inflate(mId, null);
		} else {
			return;
		}
		mActivity.addContentView(mSplashView, new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
	}

	public void showWithHideDelay() {
		mSplashView.setVisibility(View.VISIBLE);
		hideDelay();
	}

	public void show() {
		mSplashView.setVisibility(View.VISIBLE);
	}

	/**
	 * The delayed close is posted on whichever view is current at this moment.
	 */
	public void hideDelay() {
		mSplashView.postDelayed(new Runnable() {

			@Override
			public void run() {
				close();
			}
		}, SPLASH_DURATION);
	}

	public void hide() {
		mSplashView.setVisibility(View.GONE);
	}

	private void close() {
		mSplashView.startAnimation(mAnimation);
	}

	public void setOnSplashFinishedListener(OnSplashFinishedListener l) {
		mListener = l;
	}

	/**
	 * The view is hidden here, not when the animation starts, so it stays on screen until the exit
	 * animation finishes.
	 */
	@Override
	public void onAnimationEnd(Animation animation) {
		mSplashView.setVisibility(View.GONE);
		if (mListener != null) {
			mListener.onSplashFinished();
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	public interface OnSplashFinishedListener {
		void onSplashFinished();
	}
}
