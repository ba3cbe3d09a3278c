/*
 * Backs a list of music items shown with checkboxes and keeps a selection list next to the data.
 * getView ticks each row whose item the selection contains. onItemClick, once registered as the
 * list's item click listener, flips the box, adds or removes the item and reports the new state to
 * the listener. removeSelected deletes the selected items from the data list itself and starts an
 * empty selection. The selection is null until setData or setSelected runs, so one of them must
 * come before any click.
 */
package ru.valvonex.music.view.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.valvonex.music.R;
import ru.valvonex.music.model.value.MusicInfo;
import ru.valvonex.music.view.widget.AsyncImageView;

public class AdapterEditMusicInfos extends BaseAdapter implements AdapterView.OnItemClickListener {
	private Context mContext;
    private List<MusicInfo> mData;
    /**
     * Membership is tested with contains and remove, so items match by MusicInfo.equals, not by
     * row position.
     */
    private List<MusicInfo> mSelectedItems;
    private LayoutInflater mLayoutInflater;
    private OnItemCheckedListener mListener;
    
    public AdapterEditMusicInfos(Activity context, OnItemCheckedListener listener){
      mLayoutInflater = context.getLayoutInflater();
      mContext = context;
      mListener = listener;
    }
    
    public interface OnItemCheckedListener {
		public void onItemChecked(int pos, boolean isChecked);
    }
	
    /**
     * Both lists are kept as given, so removeSelected later shrinks the caller's data list in
     * place.
     */
    public void setData(List<MusicInfo> data, List<MusicInfo> selected) {
        mData = data;

        this.mSelectedItems = selected;
        if (this.mSelectedItems == null) {
        	this.mSelectedItems = new ArrayList<MusicInfo>();
        }
        
		notifyDataSetChanged();
	}

	public List<MusicInfo> getData() {
		return mData;
	}
	
	public List<MusicInfo> getSelected() {
		return mSelectedItems;
	}
	
	public void setSelected(List<MusicInfo> selected) {
	    // A null selection becomes an empty list, as in setData.
	    mSelectedItems = selected != null ? selected : new ArrayList<MusicInfo>();
	    notifyDataSetChanged();
	}
	
	public void removeSelected() {
	    // Removes every data element equal to any selected one, duplicates included.
	    mData.removeAll(mSelectedItems);
	    mSelectedItems = new ArrayList<MusicInfo>();
	    notifyDataSetChanged();
	}

    @Override
    public int getCount(){
    	return (mData != null)? mData.size() : 0;
    } 
    
    @Override
    public Object getItem(int position){
    	return mData.get(position);
    } 

    @Override
    public long getItemId(int position){
    	return position;
    } 

    @Override
    public View getView(int position, View view, ViewGroup viewgroup) {
        Tag tag;
        if (view == null) {
            tag = new Tag();
            view = mLayoutInflater.inflate(R.layout.item_music_info_edit, null);

            tag.posterView = (AsyncImageView) view.findViewById(R.id.poster);
            tag.titleView = (TextView) view.findViewById(R.id.music_title);
            tag.artistView = (TextView) view.findViewById(R.id.music_artist);
            tag.checkBox = (CheckBox) view.findViewById(R.id.checkbox);
            
            view.setTag(tag);
        } else {
            tag = (Tag) view.getTag();
        }

        MusicInfo musicInfo = mData.get(position);
        tag.titleView.setText(musicInfo.title);
        tag.posterView.setUrl(musicInfo.getThumb(), null);
        // Only the first artist is shown, so each item needs at least one entry in musicArtists.
        tag.artistView.setText(musicInfo.musicArtists[0].name);
        // A recycled row still shows the box state of its previous item, so the state is reset
        // here from the selection.
        tag.checkBox.setChecked(mSelectedItems.contains(musicInfo));

        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Tag cachedTag = (Tag)(view.getTag());
        // The box was set from the selection in getView, so its state tells whether the item is
        // selected right now.
        boolean isChecked = cachedTag.checkBox.isChecked();
        
        cachedTag.checkBox.setChecked(!isChecked);
        MusicInfo musicInfo = (MusicInfo) getItem(position);
        // The selection follows the new box state, so the list and the boxes stay in step.
        if (!isChecked) {
            mSelectedItems.add(musicInfo);
        } else {
            mSelectedItems.remove(musicInfo);
        }
        if (mListener != null) {
            mListener.onItemChecked(position, !isChecked);
        }
    }

    class Tag {
		AsyncImageView posterView;
		TextView titleView;
		TextView artistView;
		CheckBox checkBox;
	}
}
