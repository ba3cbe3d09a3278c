/*
 * A TextView that turns the first <a>...</a> marked part of its current text into a clickable
 * span. setOnLinkClickListener calls clickify, which first calls getLinkedText. getLinkedText
 * finds the marked words, strips every tag marker from the shown text and records in mLinkStart
 * where the words begin in the stripped text. clickify then finds the words there and attaches a
 * ClickSpan that calls the listener. The tagged text must be set before the listener is attached,
 * because a second call finds no tags and changes nothing.
 */
package ru.valvonex.music.view.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.valvonex.framework.utils.L;

public class LinkedTextView extends TextView{
	/**
	 * Offset in the tag-free text from which clickify searches for the link words; getLinkedText
	 * sets it.
	 */
	private int mLinkStart;

	public LinkedTextView(Context context) {
		super(context);
		init(context);
	}

	public LinkedTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public LinkedTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	private void init(Context context) {
		setHighlightColor(Color.parseColor("#00000000")); //prevent gray highlight colour
	}

	public interface OnLinkClickListener {
		void onLinkClicked();
	}
	
	public void setOnLinkClickListener(OnLinkClickListener listener) {
		clickify(listener);
	}
	
	class ClickSpan extends ClickableSpan {

		private OnLinkClickListener mListener;
		public ClickSpan(OnLinkClickListener listener) {
			mListener = listener;
		}
		
		@Override
		public void onClick(View widget) {
			if (mListener != null){
				mListener.onLinkClicked();
			}
		}
		
	}
	
	/**
	 * getLinkedText runs before getText because it replaces the text, so the offsets apply to the
	 * stripped version. Example: "go <a>here</a> now" becomes "go here now", with link words
	 * "here", mLinkStart 3 and a span over 3..7.
	 */
	private void clickify(final OnLinkClickListener listener) {
		String clickableText = getLinkedText();
	    CharSequence text = getText();
	    
		String string = text.toString();
	    if(clickableText != null) {
	        ClickSpan span = new ClickSpan(listener);
	        int start = string.indexOf(clickableText, mLinkStart);
	        int end = start + clickableText.length();
	        // When the words are not found, no span and no movement method are set.
	        if (start == -1) return;
	        if (text instanceof Spannable) {
	            ((Spannable)text).setSpan(span, start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
	        } else {
	            SpannableString s = SpannableString.valueOf(text);
	            s.setSpan(span, start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
	            setText(s);
	        }
	        // A ClickableSpan gets taps only when LinkMovementMethod is set on the view.
	        setMovementMethod(LinkMovementMethod.getInstance());
	    }
	}

	private String getLinkedText() {
		String text = getText().toString();
		Pattern p = Pattern.compile("<a>(.*?)</a>");
		Matcher m = p.matcher(text);
		String s = null;
		
		if (m.find()) {
			// group() includes the tags, so they are removed to leave only the link words.
			s = m.group().replaceAll("<\\/?a>", "");
			// Where the link starts in the tag-free text, past any earlier copy of its words.
			mLinkStart = text.substring(0, m.start()).replaceAll("<\\/?a>", "").length();
			L.ee(s);
			setText(text.replaceAll("<\\/?a>", ""));
		}
		return s;
	}
}
