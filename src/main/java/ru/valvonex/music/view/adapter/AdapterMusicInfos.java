/*
 * Backs a list of music items whose rows show poster, title, first artist and a download area in
 * one of three states: a download button, a progress bar with a cancel button, or a downloaded
 * label. The status array from setDownloadStatuses is matched to rows by content id, while the
 * preparing state comes from the download manager singleton. The adapter is the click listener for
 * each row's add, download and cancel buttons and finds the item through the tag set on the button
 * at bind time. Add and download need a signed-in user, else the login fragment opens, and an
 * available network.
 */
package ru.valvonex.music.view.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.valvonex.framework.model.UserController;
import ru.valvonex.framework.utils.BaseUtils;
import ru.valvonex.framework.view.GrandActivity;
import ru.valvonex.music.R;
import ru.valvonex.music.model.download.IviDownloadManager;
import ru.valvonex.music.model.download.IviDownloadStatus;
import ru.valvonex.music.model.value.Channel;
import ru.valvonex.music.model.value.MusicInfo;
import ru.valvonex.music.view.MainActivity;
import ru.valvonex.music.view.dialogs.AddToChannelDialog;
import ru.valvonex.music.view.widget.AsyncImageView;

public class AdapterMusicInfos extends BaseAdapter implements View.OnClickListener {
    private GrandActivity mActivity;

	/**
	 * Starts empty and setData swaps null for an empty list.
	 */
	private List<MusicInfo> mData = new ArrayList<MusicInfo>();
    private LayoutInflater mLayoutInflater;
    private OnDownloadListener mListener;
    /**
     * Stays null until setDownloadStatuses; a cancel replaces it with the array returned by
     * IviDownloadStatus.removeElement.
     */
    private IviDownloadStatus[] mStatuses;
    /**
     * Handed to the add-to-channel dialog; null until setSourceChannel is called.
     */
    private Channel mSourceChannel;

	public interface OnDownloadListener {
		public void onDownload(MusicInfo musicInfo);
		public void onDownloadCancel(int contentId);
	}

    public AdapterMusicInfos(GrandActivity activity) {
    	this(activity, null);
    }

    public AdapterMusicInfos(GrandActivity activity, OnDownloadListener listener) {
    	mListener=  listener;
    	mLayoutInflater = activity.getLayoutInflater();
        mActivity = activity;
    }

    public void setData(List<MusicInfo> musicInfos) {
    	mData = (musicInfos != null)? musicInfos : new ArrayList<MusicInfo>();
		notifyDataSetChanged();
	}

    public void setSourceChannel(Channel sourceChannel){
        mSourceChannel = sourceChannel;
    }

	public void setDownloadStatuses(IviDownloadStatus[] statuses) {
		mStatuses = statuses;
		notifyDataSetChanged();
	}
	
	/**
	 * Items already downloaded are left alone, and passing false for notifyChanged lets a caller
	 * update several ids before one redraw.
	 */
	public void setIsPreparing(boolean isPreparing, int contentId, boolean notifyChanged) {
		MusicInfo musicInfo = getItemById(contentId);
		if (musicInfo != null && !musicInfo.isDownloaded()) {
			musicInfo.setIsPreparing(isPreparing);
			if (notifyChanged) notifyDataSetChanged();
		}
	}

	public void setIsDownloaded(boolean isDownloaded, int contentId) {
		MusicInfo musicInfo = getItemById(contentId);
		if (musicInfo != null) {
		    musicInfo.setIsDownloaded(isDownloaded);
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Linear scan that returns the first item with a matching id, or null when none matches.
	 */
	public MusicInfo getItemById(int contentId) {
		if (mData != null) {
			for (MusicInfo musicInfo : mData) {
				if (musicInfo.id == contentId) {
					return musicInfo;
				}
			}
		}
		return null;
	}
	
	public List<MusicInfo> getData() {
		return mData;
	}
			
	@Override
	public int getCount() {
		return (mData != null)? mData.size() : 0;
	} 
	
	@Override
	public MusicInfo getItem(int position){
		return mData.get(position);
	} 
	
	@Override
	public long getItemId(int position){
		return position;
	} 

    @Override
    public View getView(int position, View view, ViewGroup viewgroup) {
        Tag tag;
        if(view == null){
            tag = new Tag();
            view = mLayoutInflater.inflate(R.layout.item_music_info, null);
            
            tag.posterView = (AsyncImageView) view.findViewById(R.id.poster);
            tag.titleView = (TextView) view.findViewById(R.id.music_title);
            tag.artistView = (TextView) view.findViewById(R.id.music_artist);
            tag.buttonDownload = (ImageView) view.findViewById(R.id.button_download);
            tag.progressLayout = view.findViewById(R.id.progress_layout);
            tag.downloadProgress = (ProgressBar) view.findViewById(R.id.download_progress);
            tag.cancelDownloadButton = view.findViewById(R.id.button_download_cancel);
            tag.addButton = view.findViewById(R.id.button_add);
	        tag.textDownloaded = (TextView)view.findViewById(R.id.label_downloaded);

	        // Listeners are attached once per inflated row; the item they act on travels in each
	        // button's tag, rebound for every position below so a recycled row acts on the item it
	        // now shows.
	        tag.addButton.setOnClickListener(this);
            tag.buttonDownload.setOnClickListener(this);
            tag.cancelDownloadButton.setOnClickListener(this);
            
            view.setTag(tag);
        } else{             	
            tag = (Tag) view.getTag();
        }

		MusicInfo musicInfo = mData.get(position);
        
		tag.titleView.setText(musicInfo.title);
		tag.posterView.setUrl(musicInfo.getThumb(), R.drawable.ic_video_cap);
		tag.artistView.setText(musicInfo.musicArtists[0].name);
        
        tag.addButton.setTag(musicInfo);
        tag.buttonDownload.setTag(musicInfo);
        tag.cancelDownloadButton.setTag(musicInfo);
        
        updateDownloadStatus(musicInfo, tag);
		
		return view;
    }

	private void updateDownloadStatus(MusicInfo musicInfo, Tag tag) {
		IviDownloadStatus status = IviDownloadStatus.getStatusByContentId(musicInfo.id, mStatuses);
		
		// Branch order sets priority: a downloaded item shows its label whatever status exists for
		// it, and preparing wins over any status.
		if (musicInfo.isDownloaded()) {
			showDownloadedLabel(tag);
		} else if (IviDownloadManager.getInstance().isPreparing(musicInfo.id)) {
			// While a download is being prepared the bar is shown empty.
			tag.buttonDownload.setVisibility(View.INVISIBLE);
			tag.textDownloaded.setVisibility(View.INVISIBLE);
			tag.progressLayout.setVisibility(View.VISIBLE);
			tag.downloadProgress.setProgress(0);
		} else if (status != null && (status.isDownloading() || status.isSuccessful())) {
			tag.buttonDownload.setVisibility(View.INVISIBLE);
			tag.textDownloaded.setVisibility(View.INVISIBLE);
			tag.progressLayout.setVisibility(View.VISIBLE);
			
			// Float division keeps the fraction; for 2,500,000 of 10,000,000 bytes it gives 0.25,
			// so the bar shows 25.
			int progress =(int)(100 * ((float) status.bytesDownloaded / status.bytesTotal));
			if(status.isSuccessful()) {
				// A finished download shows a full bar whatever the byte counts say.
				progress = 100;
			}
			tag.downloadProgress.setProgress(progress);
		} else {
			tag.buttonDownload.setVisibility(View.VISIBLE);
			tag.progressLayout.setVisibility(View.INVISIBLE);
			tag.textDownloaded.setVisibility(View.INVISIBLE);
		}
	}
	
	private void showDownloadedLabel(Tag tag) {
		tag.buttonDownload.setVisibility(View.INVISIBLE);
		tag.progressLayout.setVisibility(View.INVISIBLE);
		tag.textDownloaded.setVisibility(View.VISIBLE);
	}

    public void onClick(View v) {
    	switch (v.getId()){
	        case R.id.button_download_cancel: {
		        if (v.getTag() != null && (v.getTag() instanceof MusicInfo)) {
		        	MusicInfo videoData = (MusicInfo) v.getTag();
		        	// The status is dropped here so the row falls back to the download button at
		        	// once; the listener is told the id afterwards.
		        	mStatuses = IviDownloadStatus.removeElement(videoData.id, mStatuses);
	                notifyDataSetChanged();
	                if (mListener != null) {
			            mListener.onDownloadCancel(videoData.id);
	                }
		        }
		        break;
	        }

	        case R.id.button_add: {
		        // Conditions run left to right, so a signed-out user tapping add is sent to login
		        // even without a network, and the network is checked only for a signed-in user.
		        if (v.getTag() != null && (v.getTag() instanceof MusicInfo) && isAuthorised() && BaseUtils.isNetworkAvailable(mActivity)) {
                    MusicInfo musicVal = (MusicInfo) v.getTag();
                    MusicInfo[] arr = new MusicInfo[]{musicVal};
                    AddToChannelDialog addToChannelDialog = new AddToChannelDialog(mActivity, arr, mSourceChannel);
                    addToChannelDialog.show();
		        }
		        break;
	        }

	        case R.id.button_download: {
		        // isAuthorised runs before the listener check, so a signed-out user is sent to
		        // login even when no listener is set.
		        if (v.getTag() != null && (v.getTag() instanceof MusicInfo) && isAuthorised() && mListener != null && BaseUtils.isNetworkAvailable(mActivity)) {
			        mListener.onDownload((MusicInfo) v.getTag());
		        }
		        break;
	        }
    	}
    }

	/**
	 * Besides answering, it opens the login fragment whenever no user is signed in, so each call
	 * may change the screen.
	 */
	private boolean isAuthorised() {
		boolean result = UserController.getInstance().getCurrentUser() != null;
		if (!result) {
			mActivity.showFragTwo(null, MainActivity.FRAGMENT_LOGIN);
		}
		return result;
    }

    /**
     * Row view holder kept as the row's tag so a recycled row skips the findViewById calls.
     */
    class Tag {
		AsyncImageView posterView;
		TextView titleView;
		TextView artistView;
		ImageView buttonDownload;
		View addButton;
		View progressLayout;
		ProgressBar downloadProgress;
		View cancelDownloadButton;
		TextView textDownloaded;
	}
    
}
