/*
 * Base for the app's fragments hosted in MainActivity: it installs the main action bar and default
 * title, toggles home-as-up and sets the tablet layout mode. It also offers helpers for titles,
 * the keyboard, toasts, a progress loader and closing the screen. PARAM_SOURCE_MENU in the
 * arguments records which menu opened the fragment, and it drives both home-as-up and the tablet
 * mode. Subclasses hook into onStart and onDestroy through restoreState and saveState, which both
 * receive the arguments bundle. Many helpers cast getActivity() to MainActivity, so the fragment
 * must be attached to one.
 */
package ru.valvonex.music.view.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import ru.valvonex.framework.utils.BaseUtils;
import ru.valvonex.framework.view.BaseFragment;
import ru.valvonex.music.R;
import ru.valvonex.music.billing.BillingHelper;
import ru.valvonex.music.utils.Utils;
import ru.valvonex.music.view.BaseActivity;
import ru.valvonex.music.view.MainActivity;
import ru.valvonex.music.view.widget.TabletScreen;

public abstract class MusicBaseFragment extends BaseFragment {

	/**
	 * Argument key holding FROM_MAIN or FROM_CONTEXT; an absent key is read as -1.
	 */
	public static final String PARAM_SOURCE_MENU = "source_menu";
	
	public static final int FROM_MAIN = 1;
	public static final int FROM_CONTEXT = 2;
	
	protected ProgressDialog mProgressDialog = null;
	
	private MainActivity mActivity;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActionBarView(R.layout.action_bar_main);
		setTitle(getString(R.string.action_bar_text, getString(R.string.main_page_title)));
				
		// Home-as-up is shown only when no source menu was given, either because there are no
		// arguments or because the key is missing.
		displayHomeAsUp(getArguments() == null || getArguments().getInt(PARAM_SOURCE_MENU, -1) == -1);
	}
	
	@Override
	public void onStart() {
		MainActivity activity = (MainActivity) getActivity();
		activity.closeDrawer();		
		
		Bundle args = getArguments();		
		mActivity= (MainActivity) getActivity();
		int sourceMenu = args != null ? args.getInt(PARAM_SOURCE_MENU, -1) : -1;
		// On tablets the layout mode depends on orientation and on the menu that opened the fragment
		if (BaseUtils.isTablet()) {
			if (Utils.isLand()) {
				// In landscape only the main fragment gets MODE_ONE; every other fragment gets
				// MODE_DEF, whatever the source menu.
				mActivity.setTabletMode(MainActivity.FRAGMENT_MAIN == this.getName() ? TabletScreen.MODE_ONE : TabletScreen.MODE_DEF);
			} else {
				// Portrait example: sourceMenu 1 (FROM_MAIN) gives MODE_MAIN, 2 (FROM_CONTEXT) or
				// any other positive value gives MODE_CONTEXT, and -1 or 0 gives MODE_DEF.
				if (sourceMenu > 0) {
					int tabletMode = sourceMenu == FROM_MAIN ? TabletScreen.MODE_MAIN : TabletScreen.MODE_CONTEXT;
					mActivity.setTabletMode(tabletMode);
				} else {
					mActivity.setTabletMode(TabletScreen.MODE_DEF);
				}				
			}
		}
		
		// Runs last, after the layout mode is set; args may be null when the fragment has no
		// arguments.
		restoreState(args);
	}
	
	public void setActionBarView(int idLayout) {
		((MainActivity) getActivity()).setActionBarView(idLayout);
	}
	
	public View getGlobalActionBarView() {
		return ((MainActivity) getActivity()).getActionBarView();
	}
	
	public void setTitle(int resId) {
		setTitle(getString(resId));
	}
	
	/**
	 * Does nothing if the action bar layout has no title view; otherwise it also makes the title
	 * visible.
	 */
	public void setTitle(String text) {
		TextView titleView = (TextView) getGlobalActionBarView().findViewById(R.id.action_bar_title);
		if (titleView != null) {
			titleView.setVisibility(View.VISIBLE);
			titleView.setText(text);
		}
	}
	
	public void setTitleWithPrefix(String text) {
		setTitle(getString(R.string.action_bar_text, text));
	}
	
	public void setTitleWithPrefix(int resId) {
		setTitle(getString(R.string.action_bar_text, getString(resId)));
	}
	
	public void setTitleColor(View v, int color) {
		TextView titleView = (TextView) v.findViewById(R.id.action_bar_title);
		if (titleView != null) {
			titleView.setTextColor(color);
		}
	}
		
	public void displayHomeAsUp(boolean value) {
		((MainActivity) getActivity()).displayHomeAsUp(value);		
	}
	
	@Override
	public void onDestroy() {
		// saveState runs before the superclass tears down and receives the same arguments bundle
		// that restoreState gets in onStart.
		saveState(getArguments());
		super.onDestroy();
	}
	
	public void saveState(Bundle data) {
		
	}
	
	public void restoreState(Bundle data) {
		
	}
	
	public BillingHelper getBillingHelper() {
		// Null when the host is not a BaseActivity, so callers must check.
		return getActivity() instanceof BaseActivity ? ((BaseActivity)getActivity()).getBillingHelper() : null;
	}
	
    public void hideKeyboard(IBinder token) {
    	((InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(token, 0);
    }
    
	/**
	 * A new dialog is created only when none exists or the previous one is not showing; a loader
	 * already on screen is reused and keeps its old text.
	 */
	protected void showLoader(int text) {
		if (mProgressDialog == null || mProgressDialog.isShowing() == false){
			mProgressDialog = ProgressDialog.show(getActivity(), "", getString(text));
		}
		mProgressDialog.show();
	}
	
	protected void hideLoader() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			// Clearing the field makes the next showLoader create a fresh dialog.
			mProgressDialog = null;
		}
	}
	
	protected void showToast(int resId) {
		showToast(getString(resId));
	}

	/**
	 * Closes the screen by sending the host activity a back press, so its back handling decides
	 * what is shown next.
	 */
	protected void finish() {
		getActivity().onBackPressed();
	}
	
	protected void showToast(String text) {
		Toast.makeText(getActivity(), text, Toast.LENGTH_LONG).show();
	}
	
	

}
