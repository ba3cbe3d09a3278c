/*
 * Drives a slide drawable used as the background of the ic_drawer view, keeping its position
 * between 0 and 1 in step with the main_menu drawer. The constructor builds the drawable from a
 * resource. syncState sets its position from whether the start drawer is open and installs it, so
 * it needs the activity's views to exist. The DrawerListener callbacks then move the position as
 * the main_menu drawer slides, opens or closes, and ignore any other drawer.
 */
package ru.valvonex.music.view.widget;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;

import ru.valvonex.music.R;

public class ActionBarDrawerToogle implements DrawerLayout.DrawerListener {
    
    private final Activity mActivity;
    private final DrawerLayout mDrawerLayout;

    private boolean mDrawerIndicatorEnabled = true;
    
    private Drawable mDrawerImage;

    private SlideDrawable mSlider;

    private final static float TOGGLE_DRAWABLE_OFFSET = 0.33333334f;
    
    public ActionBarDrawerToogle(Activity activity, DrawerLayout drawerLayout, int drawerImageRes) {
        mActivity = activity;
        mDrawerLayout = drawerLayout;
        
        mDrawerImage = mActivity.getResources().getDrawable(drawerImageRes);

        mSlider = new SlideDrawable(mActivity, mDrawerImage);
        mSlider.setOffset(TOGGLE_DRAWABLE_OFFSET);
    }
    
    public void syncState() {
        if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
            mSlider.setPosition(1);
        } else {
            mSlider.setPosition(0);
        }

        if (mDrawerIndicatorEnabled) {
            setActionBarUpIndicator(mSlider);
        } 
    }
    
    /**
     * setBackground exists only from API 16 (Jelly Bean), so older devices use
     * setBackgroundDrawable. If the activity has no ic_drawer view, nothing happens.
     */
    private void setActionBarUpIndicator(Drawable upDrawable) {
    	View view = mActivity.findViewById(R.id.ic_drawer);
	    if (view != null) {
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
	        	view.setBackground(upDrawable);
	        } else {
	        	view.setBackgroundDrawable(upDrawable);
	        }
	    }
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
        if (drawerView.getId() == R.id.main_menu) {
        	float glyphOffset = mSlider.getPosition();
            // Past halfway the position can only rise, and before halfway it can only fall. For
            // example, slideOffset 0.75 with position 0.2 gives max(0.2, 0.5) = 0.5, and
            // slideOffset 0.3 with position 0.8 gives min(0.8, 0.6) = 0.6.
            if (slideOffset > 0.5f) {
                glyphOffset = Math.max(glyphOffset, Math.max(0.f, slideOffset - .5f) * 2);
            } else {
                glyphOffset = Math.min(glyphOffset, slideOffset * 2);
            }
            mSlider.setPosition(glyphOffset);
        }
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        if (drawerView.getId() == R.id.main_menu) {
            mSlider.setPosition(1);
        }
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        if (drawerView.getId() == R.id.main_menu) {
            mSlider.setPosition(0);     
        }
    }

    @Override
    public void onDrawerStateChanged(int newState) {
    }

}
