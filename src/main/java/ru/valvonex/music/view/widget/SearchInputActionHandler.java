/*
 * Handles the two ways an entry in the search box ends. Pressing Done on the keyboard, or a voice
 * result passed to onVoiceSearch, clears the box and opens the search fragment with the text under
 * the "query" key. Picking an autocomplete suggestion instead starts the video player activity for
 * that item and then removes the search action.
 */
package ru.valvonex.music.view.widget;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import ru.valvonex.music.media.IviVideoPlayerActivity;
import ru.valvonex.music.model.value.AutoCompleteItem;
import ru.valvonex.music.model.value.MusicInfo;
import ru.valvonex.music.view.MainActivity;
import ru.valvonex.music.view.adapter.AutocompleteItemAdapter;

public class SearchInputActionHandler implements TextView.OnEditorActionListener, AdapterView.OnItemClickListener {

	private MainActivity activity;
	private AutoCompleteTextView input;

	public SearchInputActionHandler(MainActivity activity,
			AutoCompleteTextView input) {
		this.activity = activity;
		this.input = input;
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

		// Only the Done action starts a search; returning false in every case leaves the event
		// unconsumed, so the widget's default handling still runs.
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			String text = null;
			if (input.getText() != null){
				text = input.getText().toString();
			}
			showSearchFragment(text);
		}

		return false;
	}

	@Override
	public void onItemClick(final AdapterView<?> parent, final View view,
			final int position, final long id) {
		// Assumes the dropdown is backed by an AutocompleteItemAdapter; any other adapter type
		// throws ClassCastException here.
		AutocompleteItemAdapter adapter = (AutocompleteItemAdapter) parent
				.getAdapter();
		AutoCompleteItem item = adapter.getAutoCompleteItem(position);

		startPlayer(item);

		activity.removeActionSearch();
	}

	public void onVoiceSearch(String results) {
		showSearchFragment(results);
	}

	private void showSearchFragment(String searchQuery) {
		// The dropdown is closed and the text cleared before the fragment switch; the query has
		// already been copied out by the caller.
		input.dismissDropDown();
		input.setText("");

		Bundle bundle = new Bundle();
		bundle.putString("query", searchQuery);
		activity.showFragTwo(bundle, MainActivity.FRAGMENT_SEARCH, true);
	}

	private void startPlayer(AutoCompleteItem item) {
		// Only id, title and needreload are set; the player receives the object as a parcelable
		// under the key below.
		MusicInfo info = new MusicInfo();
		info.needreload = true;

		info.id = item.id;
		info.title = item.title;
		Intent intent = new Intent(activity, IviVideoPlayerActivity.class);
		Bundle b = new Bundle();
		b.putParcelable("short_content_info_video_key", info);
		intent.putExtras(b);
		activity.startActivity(intent);
	}

}
