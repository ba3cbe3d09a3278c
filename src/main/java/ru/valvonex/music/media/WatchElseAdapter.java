/*
 * Binds an array of MusicInfo items to list rows whose width follows the parent's height, and
 * shows a selection view on the row whose id equals the current video's. setData and
 * setCurrentVideo search the array for the current video's index. getView also writes that index
 * when it binds the matching row, which covers the half setters that skip the search. getNextVideo
 * and getPreviousVideo step through the same array and wrap around at its ends.
 */
package ru.valvonex.music.media;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.valvonex.framework.utils.L;
import ru.valvonex.framework.widget.BaseWatchElseAdapter;
import ru.valvonex.music.R;
import ru.valvonex.music.model.value.MusicInfo;
import ru.valvonex.music.utils.Utils;
import ru.valvonex.music.view.widget.AsyncImageView;

public class WatchElseAdapter extends BaseWatchElseAdapter<MusicInfo> {
    public static final String TAG = WatchElseAdapter.class.getSimpleName();

    /**
     * Row width is parent height times this, so a 200 px tall parent gives (int)(200 × 1.76) = 352
     * px.
     */
    private static final float mImageAspectRatio = 1.76f;
    /**
     * -1 means the current video is not in the array, or there is no array or no current video.
     */
    private int mCurrentVideoPosition = -1;

    private Context mContext;
    private MusicInfo[] mData;
    private MusicInfo mCurrentVideo;

    public WatchElseAdapter(final Context context, final MusicInfo currentVideo) {
        super();
        mContext = context;
        mCurrentVideo = currentVideo;
    }

    @Override
    public void setData(final MusicInfo[] data) {
        this.mData = data;
        // The old index pointed into the replaced array, so it is searched for again in the new
        // one.
        mCurrentVideoPosition = getInfoPosition(mCurrentVideo);
        notifyDataSetChanged();
    }

    /**
     * Keeps indices 0 to length/2 - 1. With 5 items this keeps 2 and the second half gets 3. Null
     * data clears the list.
     */
    public void setFirstHalfOfData(final MusicInfo[] data) {
        if (data != null) {
            this.mData = Utils.copyOfRange(data, 0, data.length / 2);
        } else {
            this.mData = null;
        }
        notifyDataSetChanged();
    }

    /**
     * Keeps indices length/2 up to the end, so with an odd length the extra item lands here. Like
     * the first-half setter, it leaves mCurrentVideoPosition alone until getView binds a matching
     * row.
     */
    public void setSecondHalfOfData(final MusicInfo[] data) {
        if (data != null) {
            this.mData = Utils.copyOfRange(data, data.length / 2, data.length);
        } else {
            this.mData = null;
        }
        notifyDataSetChanged();
    }


    public MusicInfo[] getData() {
        return mData;
    }

    public void setCurrentVideo(final MusicInfo currentVideo) {
        mCurrentVideo = currentVideo;
        mCurrentVideoPosition = getInfoPosition(mCurrentVideo);

        notifyDataSetChanged();
    }

    /**
     * Linear search with equals that returns the first match, or -1 for a null item, a null or
     * empty array, or no match.
     */
    public int getInfoPosition(final MusicInfo info) {
        if (info == null || mData == null || mData.length == 0) return -1;

        final int n = mData.length;
        for (int i = 0; i < n; i++) {
            if (mData[i].equals(info)) return i;
        }

        return -1;
    }

    @Override
    public int getCount() {
        return mData == null ? 0 : mData.length;
    }

    @Override
    public MusicInfo getItem(final int position) {
        return mData != null && mData.length > 0 ? mData[position] : null;
    }

    @Override
    public long getItemId(final int position) {
        return mData != null && mData.length > 0 ? mData[position].id : -1;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        final ViewHolder holder;
        final View view;
        // A row is inflated only when no recycled view is offered, and its ViewHolder is stored as
        // the tag. Recycled rows read the holder back, so every row this adapter returns must
        // carry that tag.
        if (convertView == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.item_watch_else, parent, false);
            holder = new ViewHolder();
            holder.image = (AsyncImageView) view.findViewById(R.id.image);
            holder.name = (TextView) view.findViewById(R.id.name);
            holder.artistName = (TextView) view.findViewById(R.id.artist_name);
            holder.selection = view.findViewById(R.id.selection);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }

        checkWidths(view, parent);

        final MusicInfo item = getItem(position);
        holder.image.setUrl(item.getThumbOriginals(), R.drawable.ic_video_cap);
        holder.name.setText(item.title);
        // Each item needs at least one entry in musicArtists, and only the first one is shown.
        holder.artistName.setText(item.musicArtists[0].name);

        if (mCurrentVideo != null) {
            if (mCurrentVideo.id == item.id) {
                // Binding records this row's index as the current position, so getCurrentPosition
                // follows the last matching row drawn.
                mCurrentVideoPosition = position;
                holder.selection.setVisibility(View.VISIBLE);
            } else {
                holder.selection.setVisibility(View.GONE);
            }
        } else {
            holder.selection.setVisibility(View.GONE);
        }

        return view;
    }

    class ViewHolder {
        AsyncImageView image;
        TextView name;
        TextView artistName;
        View selection;
    }

    private void checkWidths(final View view, final ViewGroup parent) {
        final ViewGroup.LayoutParams lp = view.getLayoutParams();
        // Before layout getHeight() is 0, so the measured height is tried next. If that is also 0,
        // the width is left as it was, and the params are reset only when the width changes.
        final int height = parent.getHeight() == 0 ? parent.getMeasuredHeight() : parent.getHeight();
        if (height > 0) {
            final int newWidth = (int) (height * mImageAspectRatio);
            if (lp.width != newWidth) {
                lp.width = newWidth;
                view.setLayoutParams(lp);
            }
        }
    }

    @Override
    public boolean onDPadCenter() {
        return false;
    }

    @Override
    public boolean onDPadLeft() {
        return false;
    }

    @Override
    public boolean onDPadRight() {
        return false;
    }

    @Override
    public void setFocus() {
    }

    @Override
    public void removeFocus() {
    }

    public int getCurrentPosition() {
        L.ee("setSelection:" + mCurrentVideoPosition);
        return mCurrentVideoPosition;
    }

    @Override
    public MusicInfo getNextVideo() {
        if (mData != null) {
            for (int i = 0; i < mData.length; i++) {
                // Returns the item after the one whose id matches the current video's player id,
                // wrapping from last to first: with 4 items, a match at index 3 returns index 0.
                // No match gives null, and mCurrentVideo must be set.
                if (mData[i].id == mCurrentVideo.videoForPlayer.id) {
                    return mData.length == i + 1 ? mData[0] : mData[i + 1];
                }
            }
        } else {
            return null;
        }
        return null;
    }

    public MusicInfo getPreviousVideo() {
        if (mData != null) {
            for (int i = 0; i < mData.length; i++) {
                if (mData[i].id == mCurrentVideo.videoForPlayer.id) {
                    // Mirror of getNextVideo: with 4 items, a match at index 0 returns index 3.
                    return i == 0 ? mData[mData.length - 1] : mData[i - 1];
                }
            }
        } else {
            return null;
        }
        return null;
    }
}
