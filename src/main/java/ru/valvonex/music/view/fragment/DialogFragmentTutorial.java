/*
 * Shows a pager of four tutorial images with dot indicators, sized to the display and reduced on
 * tablets. onCreateDialog inflates the layout, sizes it with getSize and attaches TutorialAdapter.
 * The adapter inflates one image page per position and, as the page listener, moves the active dot
 * and shows the close button only on the last page. The last page also offers a registration
 * button, which closes the dialog and asks the activity to open the registration fragment. On a
 * configuration change the content is resized and a new adapter is attached.
 */
package ru.valvonex.music.view.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import ru.valvonex.framework.utils.BaseUtils;
import ru.valvonex.framework.view.GrandActivity;
import ru.valvonex.music.R;
import ru.valvonex.music.view.MainActivity;
import ru.valvonex.music.view.widget.PageIndicator;

/**
 * Lint is suppressed because of the constructor that takes the activity. The framework recreates
 * the fragment through the public no-argument one, and onCreateDialog takes the activity then.
 */
@SuppressLint("ValidFragment")
public class DialogFragmentTutorial extends DialogFragment implements View.OnClickListener {
	/**
	 * Must not exceed the length of mImageIds, because instantiateItem indexes that array by
	 * position. Page index 3 is treated as the last page.
	 */
	public static final int PAGE_COUNT = 4;

	private ViewPager mPagedView;
	private TutorialAdapter mPageAdapter;
	private PageIndicator mPageIndicator;
	private View mContent;
	/**
	 * Kept from onCreateDialog so the adapter can inflate pages later.
	 */
	private LayoutInflater mInflater;
	private ImageView mCloseButton;

	private int[] mImageIds;
	private GrandActivity mActivity;

	public DialogFragmentTutorial() {
		this(null);
	}

	public DialogFragmentTutorial(GrandActivity activity) {

		mActivity = activity;

		// Four drawables for the four pages, in page order.
		mImageIds = new int[]{
                R.drawable.tutorial_1,
                R.drawable.tutorial_2,
                R.drawable.tutorial_3,
                R.drawable.tutorial_5
        };

    }

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

        mActivity = (GrandActivity) getActivity();
        Dialog dialog = new Dialog(getActivity(), R.style.Theme_Dialog_NoTitle);

		mInflater = LayoutInflater.from(getActivity());
		mContent = mInflater.inflate(R.layout.fragment_tutorial, null);

		mPagedView = (ViewPager) mContent.findViewById(R.id.paged_tutorial);
		mPagedView.setOnClickListener(this);
		mPageIndicator = (PageIndicator) mContent.findViewById(R.id.page_indicator);
		mPageIndicator.setDotCount(PAGE_COUNT);

        mCloseButton = (ImageView) mContent.findViewById(R.id.button_tutorial_close);
		mCloseButton.setOnClickListener(this);

		final Pair<Integer, Integer> size = getSize();
		// The layout params come from getSize, so the content gets explicit pixel dimensions
		// rather than wrap or match values.
		dialog.setContentView(mContent, new ViewGroup.LayoutParams(size.first, size.second));
		setAdapter();

		return dialog;
	}

	private Pair<Integer, Integer> getSize() {
		int width;
		int height;

		final WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
		final Display display = wm.getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		width = metrics.widthPixels;
		height = metrics.heightPixels;
		if (BaseUtils.isTablet()) {
			if (width > height) {
				// The compound assignment casts the float product back to int, which truncates. A
				// 1281x800 landscape tablet gives 640x800, and an 800x1280 portrait one gives
				// 800x1024.
				width *= 0.5f;
			} else {
				height *= 0.8f;
			}
		}
		return new Pair<Integer, Integer>(width, height);
	}

	private void setAdapter() {
		mPageAdapter = new TutorialAdapter();
		mPagedView.setAdapter(mPageAdapter);
		// The adapter is also the page listener, so it can update the indicator and the close
		// button.
		mPagedView.setOnPageChangeListener(mPageAdapter);
	}


	@Override
	public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_tutorial_close:
                dismiss();
                break;
            case R.id.button_tutorial_registration:
                dismiss();
                // Dismisses the dialog first, then asks the host activity to show the registration
                // fragment.
                mActivity.showFragTwo(null, MainActivity.FRAGMENT_REGISTRATION);

                break;

            case R.id.item_tutorial_view:
                final int currentPos = mPagedView.getCurrentItem();
                if (currentPos < mPageAdapter.getCount()) {
                    mPagedView.setCurrentItem(currentPos + 1, true);
                }

                break;

            default:
                break;
        }
    }
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		final Pair<Integer, Integer> size = getSize();
		// Recomputes the size for the new orientation, sets the same content view again and
		// attaches a fresh adapter.
		getDialog().setContentView(mContent, new ViewGroup.LayoutParams(size.first, size.second));
		setAdapter();
	}

	private class TutorialAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {

		@Override
		public int getCount() {
			return PAGE_COUNT;
		}
		
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Each page is inflated fresh; views are not reused across positions.
			final View convertView = mInflater.inflate(R.layout.item_tutorial, null);
			final ImageView imageContent = (ImageView) convertView.findViewById(R.id.image);

			final Button buttonRegister = (Button) convertView.findViewById(R.id.button_tutorial_registration);
			imageContent.setImageResource(mImageIds[position]);
			// The registration button appears only on the last page.
			buttonRegister.setVisibility(position==3?View.VISIBLE:View.GONE);
			buttonRegister.setOnClickListener(DialogFragmentTutorial.this);

			convertView.setOnClickListener(DialogFragmentTutorial.this);
			// The page view itself is returned as the key object. That is why isViewFromObject
			// compares identity and destroyItem removes the object directly.
			container.addView(convertView, 0);

			return convertView;
		}

        @Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

        @Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

		@Override
		public void onPageScrollStateChanged(int state) {}

		@Override
		public void onPageSelected(int position) {
			if(mPageIndicator != null){
                mPageIndicator.setActiveDot(position);
            }
			
			// The close button is shown on page 3 and hidden on every other page.
			mCloseButton.setVisibility(position==3?View.VISIBLE:View.GONE);
		}

	}

}
