/*
 * Wraps a small inflated text layout in a popup window with no background, measuring the text once
 * at construction and again on demand.
 */
package ru.valvonex.music.media;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import ru.valvonex.client.media.base.VideoPlayerResources;

public class TimePopup extends PopupWindow {
	private TextView mTextView;
	private View mView;
	/**
	 * Package-visible; also read through getW and getH.
	 */
	int w, h;
	
	public TimePopup(Context context){
		super(context);		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mView = inflater.inflate(VideoPlayerResources.R.layout.time_popup, null);
		mTextView = (TextView)mView.findViewById(VideoPlayerResources.R.id.time_popuo_text);
		
		mView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		mView.measure(1000, 1000);

		// w and h are fixed at construction. getMeasuredWidth re-measures for the current text.
		w = mTextView.getMeasuredWidth(); 
		h = mTextView.getMeasuredHeight();  

		setBackgroundDrawable(null);
		setContentView(mView);		
	}

	/**
	 * Measures the whole layout again before reading the text width, so the result reflects text
	 * set after construction.
	 */
	public int getMeasuredWidth(){
		mView.measure(1000, 1000);
		return mTextView.getMeasuredWidth();
	}
	
	public TextView getTextView(){
		return mTextView;
	}
	
	public int getH(){
		return h;
	}
	
	public int getW(){
		return w;
	}
	
}
