/*
 * A fragment-like base class that extends no Android class: its lifecycle methods are plain public
 * methods that some caller must invoke, and setActivity must come before most of them. It sends
 * activity starts, resources and strings to the host GrandActivity, and falls back to the
 * Presenter's application context while no activity is set. onCreate builds the wait spinner and
 * takes the ImageFetcher, which onCreateView, scrolling and onDestroy then drive, so onCreate must
 * run first. Navigation to a child screen passes the current level plus one.
 */
package ru.valvonex.framework.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.hippoapp.asyncmvp.core.Presenter;

import ru.valvonex.client.view.widget.images.loader.ImageFetcher;
import ru.valvonex.framework.FrameworkResources;
import ru.valvonex.framework.utils.BaseUtils;
import ru.valvonex.framework.utils.L;
import ru.valvonex.framework.widget.FocusChangeListener;

public abstract class BaseFragment implements AbsListView.OnScrollListener{
    /**
     * Bundle key holding the nesting depth; getLevel reads it, and the navigation methods pass one
     * more than it to the activity.
     */
    public static final String KEY_FRAG_LEVEL = "key_frag_level";
    
    abstract public int getName();
    
    /**
     * Stays null until setActivity; startActivity, startActivityForResult, onStart and the
     * navigation methods use it without a null check.
     */
    private GrandActivity activity = null;

    private Bundle bundle = null;
    
    public Bundle getArguments(){
    	return bundle;
    }
    
    public void setArguments(Bundle bundle){
    	this.bundle = bundle;
    }
    
    public void setActivity(GrandActivity activity){
    	this.activity = activity;
    }
    
    public GrandActivity getActivity(){
    	return this.activity;
    }
    
    
    /**
     * Package-private and never assigned in this class, so getView returns null unless code in the
     * same package sets it.
     */
    View viewFr = null;
    public View getView(){
    	return this.viewFr;
    }
    
    public void startActivity(Intent intent){
    	activity.startActivity(intent);
    }

    public void startActivityForResult(Intent intent , int requestCode){
    	activity.startActivityForResult(intent, requestCode);
    }

    public void onActivityCreated(Bundle savedInstanceState){
    }
    
    /**
     * Needs mImageFetcher from onCreate; it re-enables the fetcher's work and returns no view,
     * leaving the layout to subclasses.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	mImageFetcher.setExitTasksEarly(false);
        return null;
    }
    
    public void onDestroyView(){
    }
    
    public void onActivityResult(int requestCode, int resultCode, Intent data){}
    
    public void onConfigurationChanged(Configuration newConfig) {
    }
    
    public Resources getResources(){
    	// Uses the application context from the Presenter singleton while no activity is set, so
    	// resources and strings can be read before setActivity.
    	return (activity == null? Presenter.getInst().getApplicationContext() : this.activity).getResources();
    }

    public String getString(int res){
    	return (activity == null? Presenter.getInst().getApplicationContext() : activity).getString(res);
    }

    public String getString(int res, Object ... objects){
    	return (activity == null? Presenter.getInst().getApplicationContext() : activity).getString(res, objects);
    }

	public int getLevel() {
		// Missing arguments and a missing key both give level 0, so a root screen opens its
		// children at level 1.
		return getArguments() != null ? getArguments().getInt(KEY_FRAG_LEVEL, 0) : 0;
	}

	/**
	 * Tries three sources in turn: the application context's inflater when there is no activity,
	 * or else the activity's own inflater; then the activity's system service; then the
	 * application context again. Errors in the first two are logged and skipped.
	 */
	public LayoutInflater getLayoutInflater() {
		LayoutInflater service = null;
		try {
			if (activity == null) {
				service = (LayoutInflater) Presenter.getInst().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			} else {
				service = activity.getLayoutInflater();
			}
		} catch (Exception ex) {
			L.e(ex);
		}
		if (service == null){
			try {
				// With no activity this throws, and the exception is caught, so the last fallback
				// supplies the inflater.
				service = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			} catch (Exception ex) {
				L.e(ex);
			}
		}
		if (service == null){
			service = (LayoutInflater) Presenter.getInst().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
        return service;
	}
	
    public BaseFragment getContextMenu(){
    	return null;
    }

    private boolean isBig = false;

	@Deprecated
    public boolean isBig(){
    	return isBig; 
    }

	@Deprecated
    public void setIsBig(boolean value){
    	isBig = value;
    }

	protected ProgressDialog mSpinner;
	protected ImageFetcher mImageFetcher;
    
    public void onCreate(Bundle savedInstanceState){
		// The spinner is built against the activity set now, and the user cannot cancel it.
		mSpinner = new ProgressDialog(getActivity());
	    mSpinner.setMessage("Подождите...");
	    mSpinner.setCancelable(false);
		
		mImageFetcher = ImageFetcher.getInstance();
    }
    
    public void onResume(){
    }

    public ImageFetcher getImageFetcher(){
    	return mImageFetcher;
    }
    
    public void onDestroy(){
    	mImageFetcher.setPauseWork(false);
    	
    	Bundle currArguments = getArguments();
    	if (currArguments != null){
    	}
    }
    
	@Override
	public void onScrollStateChanged (AbsListView view, int scrollState) {
	    // Pause fetcher to ensure smoother scrolling when flinging
	    if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
	    	// Only a fling pauses loading; idle and touch scrolling both resume it.
	    	mImageFetcher.setPauseWork(true);
	    } else {
	    	mImageFetcher.setPauseWork(false);
	    }
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		
	}
    
    public void onSizeChanged(){}

    public void onStart(){
    	// A null activity throws here.
    	GrandActivity activity = getActivity();
    	if (activity.getSlidingMenuMain() != null){
    		if (activity.getSlidingMenuMain().isBehindShowing()){
    			activity.showAboveMain();
    		}
    	}
    	if (activity.getSlidingMenuContext() != null){
    		if (activity.getSlidingMenuContext().isBehindShowing()){
    			activity.showAboveContext();
    		}
    	}
		//context button
    	if (BaseUtils.isTablet()){
    		View view = getView();
    		if (view != null){
    			View contextButton = view.findViewById(FrameworkResources.R.id.open_context_menu_button);
    	    	if (contextButton != null){
    	    		// The activity is looked up when the button is clicked, not when the listener
    	    		// is made.
    	    		contextButton.setOnClickListener(new View.OnClickListener() {
    					@Override
    					public void onClick(View v) {
    						GrandActivity activity = getActivity();
    						activity.onClickContextMenuTable(BaseFragment.this);
    					}
    				});
    	    		contextButton.setOnFocusChangeListener(new FocusChangeListener(contextButton.getBackground(), Color.BLUE));

    	    	}
    	    	
				// On tablets the back and main-menu title buttons are hidden, and their listeners
				// are replaced by this no-op, so any handler set before onStart no longer runs.
				final View.OnClickListener noClick = new View.OnClickListener() {
					
					@Override public void onClick(View view) {
						//do nothing
					}
				};
				View backButton = view.findViewById(FrameworkResources.R.id.main_page_title_back);
				if (backButton != null){
					backButton.setVisibility(View.INVISIBLE);
					backButton.setOnClickListener(noClick);
				}
				View mainMenuButton = view.findViewById(FrameworkResources.R.id.main_page_title_left_page);
				if (mainMenuButton != null){
					mainMenuButton.setVisibility(View.INVISIBLE);
					mainMenuButton.setOnClickListener(noClick);
				}
    		}
    	}
    }
    
    public void onBackPressed(){    }
    
    /**
     * Opens the child one level deeper than getLevel; for example, level 2 gives 3.
     */
    public void replaceFragmentTwo(Bundle bundle, int name){
    	GrandActivity activity = getActivity();
		activity.replaceFragTwo(bundle, name, getLevel()+1);
    }
    
    public void showFragmentTwo(Bundle bundle, int name){
    	showFragmentTwo(bundle, name, true);
    }

    public void showFragmentTwo(Bundle bundle, int name, boolean addToQueue){
    	// Any failure, including a null activity, is logged and swallowed, so the caller gets no
    	// sign that nothing was shown.
    	try{
	    	GrandActivity activity = getActivity();
	    	// Without arguments the activity overload that takes no level is used. With arguments,
	    	// a missing key reads as 0 and the child gets level 1.
	    	if (this.getArguments() == null){
	    		activity.showFragTwo(bundle, name, addToQueue);
	    	} else {
	    		activity.showFragTwo(bundle, name, this.getArguments().getInt(KEY_FRAG_LEVEL)+1, addToQueue);
	    	}
    	} catch(Exception ex) { L.e(ex); }
    }

	protected void showSpinner() {
		// Both spinner helpers do nothing until onCreate has built the spinner.
		if (mSpinner != null){
			mSpinner.show();
		}
	}

	protected void dismissSpinner() {
		if (mSpinner != null){
			mSpinner.dismiss();
		}
	}
    
}
