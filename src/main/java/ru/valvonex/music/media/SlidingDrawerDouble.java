/*
 * Extends the platform sliding drawer with a handle holding one or two buttons, each selecting a
 * drawer type (0 or 1). In single mode only the first button is visible; double mode also shows
 * the second and stops the drawer from intercepting touches. A touch-down on the handle outside
 * both buttons is turned away by dispatch, intercept and touch handling. Button clicks open, close
 * or switch the drawer. Open, close and type changes go to an optional OnDrawerChangedListener
 * along with the current type.
 */
package ru.valvonex.music.media;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SlidingDrawer;

import ru.valvonex.framework.utils.BaseUtils;
import ru.valvonex.framework.utils.L;
import ru.valvonex.music.R;

public class SlidingDrawerDouble extends SlidingDrawer  implements 
					View.OnClickListener, SlidingDrawer.OnDrawerCloseListener,
					SlidingDrawer.OnDrawerOpenListener {
	
	public static interface OnDrawerChangedListener {
		public void onDrawerOpened(int type);
		public void onDrawerClosed(int type);
		public void onDrawerChanged(int type);
	}
	
	public static final int TYPE_SLIDER_FIRST = 0;
	public static final int TYPE_SLIDER_SECOND = 1;
	
	/**
	 * Optional; every callback checks it for null.
	 */
	private OnDrawerChangedListener mListener;
	
    private View header = null;
    private View viewFirst = null;
    private View viewSecond = null;
    
    /**
     * Only ever 0 or 1, since setDrawerType rejects other values and setIsDoubleHandle picks one
     * of the two.
     */
    private int mDrawerType = TYPE_SLIDER_FIRST;
    private boolean mIsDouble = false;
    private boolean isTablet;
    
    
    public SlidingDrawerDouble(Context context, AttributeSet attrs) {
		super(context, attrs);
		isTablet = BaseUtils.isTablet();
	}

	public SlidingDrawerDouble(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		isTablet = BaseUtils.isTablet();
	}
	
	/**
	 * Init references to views.
	 */
    @Override
	protected void onFinishInflate() {		
		super.onFinishInflate();
		setOnDrawerCloseListener(this);
		setOnDrawerOpenListener(this);
		//Init views;
		header = findViewById(R.id.slide_handle);
		// The inflated children must include these ids, since the calls below use the results
		// without null checks.
		viewFirst = findViewById(R.id.button_recommendations_handler);
		viewSecond = findViewById(R.id.button_playlist_handler);
		viewFirst.setOnClickListener(this);
		viewSecond.setOnClickListener(this);
		updateView();
	}
	
	/**
	 * Update view according to current handler type.
	 */
    private void updateView() {
    	viewSecond.setVisibility(mIsDouble ? VISIBLE : GONE);
	}
	
	/**
	 * Returns true if the touch is on the handle but outside both buttons.
	 */
    private boolean isInEmpty(MotionEvent event) {
    	// Button bounds are compared after subtracting the handle's top, as positions inside the
    	// handle, while the handle itself is tested in drawer coordinates; x is not offset for
    	// either.
    	if (!containsEvent(event, viewSecond, header.getTop()) && 
    		!containsEvent(event, viewFirst, header.getTop())	&& 
    		containsEvent(event, header, 0)) {
    		return true;
    	} else {
    		return false;
    	}
    }
	
	private boolean containsEvent(MotionEvent event, View view, int yOffset) {
		return (view.getLeft() <= event.getX() && view.getRight() >= event.getX()
				&&
				view.getTop() <= event.getY() - yOffset && view.getBottom() >= event.getY() - yOffset);
	}
	
	@Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
    	boolean isEmptyTouch = false;
    	// In double mode interception is skipped for every event, so touches go on to the child
    	// views; in single mode only an empty-area down is skipped.
    	if (mIsDouble || (event.getAction() == MotionEvent.ACTION_DOWN && isInEmpty(event))) {
    		isEmptyTouch = true;
    	}
    	
        return isEmptyTouch ? false: super.onInterceptTouchEvent(event);
    }
	
    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	boolean isEmptyTouch = false;
    	if (event.getAction() == MotionEvent.ACTION_DOWN && isInEmpty(event)) {
    		isEmptyTouch = true;
    	}
        return isEmptyTouch ? false : super.onTouchEvent(event);
    }
    
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
    	boolean isEmptyTouch = false;
    	// Returning false for an empty-area down means this view receives no further events of
    	// that gesture.
    	if (ev.getAction() == MotionEvent.ACTION_DOWN && isInEmpty(ev)) {
    		isEmptyTouch = true;
    	}
        return isEmptyTouch ? false : super.dispatchTouchEvent(ev);
    }
    
    /**
     * Handle clicks on buttons. It should not be accessible if there is only one type of slider.
     * @param type typeOfSlider, which has been pressed.
     */
	private void handleButtonEvent(int type) {
		// Same type while open closes; either type while closed opens; the other type while open
		// stays open and only switches, e.g. open on type 0 and tapping the playlist button leaves
		// it open on type 1.
		if (isOpened() && mDrawerType == type) {
			animateClose();
		} else if (!isOpened()) {
			animateOpen();
		}
		setDrawerType(type);
	}
	
	/**
	 * Return current Type (state) of drawer.
	 * @return current Type (state) of drawer
	 */
	public int getDrawerType() {
		return mDrawerType;
	}
	
	/**
	 * Set specific drawer type to slider.
	 * @param drawerType type of drawer
	 */
	public void setDrawerType(int drawerType) {
		// The listener is told only when the type actually changes.
		switch (drawerType) {
		case TYPE_SLIDER_FIRST:
		case TYPE_SLIDER_SECOND:
			int prevType = mDrawerType;
			mDrawerType = drawerType;			
			if(prevType != mDrawerType) {
				drawerChanged(drawerType == TYPE_SLIDER_FIRST ? viewSecond : viewFirst,
							  drawerType == TYPE_SLIDER_FIRST ? viewFirst : viewSecond);
			}
			break;
		default:
			throw new IllegalArgumentException("No such drawer Type");
		}
	}
	
	private void drawerChanged(View toInvisible, View toVisible) {
		updateView();
		L.e("drawerChanged");
		if(mListener != null) {
			mListener.onDrawerChanged(mDrawerType);
		}
	}
	
	public void setOnDrawerChangedListener(OnDrawerChangedListener listener) {
		mListener = listener;
	}
	
    @Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.button_recommendations_handler:
				handleButtonEvent(TYPE_SLIDER_FIRST);
				break;
			case R.id.button_playlist_handler:
				handleButtonEvent(TYPE_SLIDER_SECOND);
				break;
		}
	}

	@Override
	public void onDrawerOpened() {
		updateView();
		if(mListener != null) {
			mListener.onDrawerOpened(mDrawerType);
		}
	}

	@Override
	public void onDrawerClosed() {
		updateView();
		if(mListener != null) {
			mListener.onDrawerClosed(mDrawerType);
		}
	}
	
	public void setIsDoubleHandle(boolean isDouble) {
		mIsDouble = isDouble;
		// Sets the type directly, so no onDrawerChanged is sent for this switch.
		mDrawerType = isDouble ? TYPE_SLIDER_SECOND : TYPE_SLIDER_FIRST;
		updateView();
	}
}
