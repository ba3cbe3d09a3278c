/*
 * Backs a list of user channels, showing for each one a poster, a title, a pluralised video count
 * and an icon for local channels. In free mode it dims some rows with a translucent foreground.
 * setData recounts the local channels and removeItem keeps that count current, and getView uses
 * the count to decide which non-local rows to dim. Row views are recycled through a Tag holder
 * that caches their children.
 */
package ru.valvonex.music.view.adapter;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import ru.valvonex.framework.view.GrandActivity;
import ru.valvonex.music.R;
import ru.valvonex.music.model.value.Channel;
import ru.valvonex.music.model.value.UserChannel;
import ru.valvonex.music.view.widget.AsyncImageView;

public class UserChannelsAdapter extends BaseAdapter {
    private GrandActivity mActivity;
    private LayoutInflater mInflater;
    private List<UserChannel> mData;
    /**
     * While false, getView dims no rows.
     */
    private boolean mFreeMode = false;
    /**
     * Number of entries in mData with isLocal set.
     */
    private int localChannelsCount = 0;

    public UserChannelsAdapter(GrandActivity activity) {
        mActivity = activity;
        mInflater = activity.getLayoutInflater();
    }

    /**
     * localChannelsCount is recounted on every setData and kept by removeItem, and getView's
     * dimming rule depends on it.
     */
    public void setData(List<UserChannel> data) {
        mData = data;
        localChannelsCount = 0;
        if (mData != null) {
            for (UserChannel channel : mData) {
                if (channel.isLocal) {
                    localChannelsCount++;
                }
            }
        }
        notifyDataSetChanged();
    }

    public int getLocalChannelsCount() {
        return localChannelsCount;
    }

    public void setFreeMode(boolean freeMode) {
        mFreeMode = freeMode;
        notifyDataSetChanged();
    }

    /**
     * Requires setData to have been called with a non-null list. remove matches by equals, and the
     * count drops only when an entry was removed and that entry is local, so removing an absent
     * channel leaves the count unchanged.
     */
    public void removeItem(Channel channel) {
        if (mData.remove(channel) && ((UserChannel) channel).isLocal) {
            localChannelsCount--;
        }
        notifyDataSetChanged();
    }

    public List<UserChannel> getData() {
        return mData;
    }

    @Override
    public int getCount() {
        return mData != null ? mData.size() : 0;
    }

    @Override
    public UserChannel getItem(int i) {
        // No bounds check, so position must be below getCount().
        return mData.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is just the position, so ids change when items are removed.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        Tag tag;
        View result = convertView;
        // A null convertView means a new row is inflated and its children cached; a recycled row
        // reuses its Tag.
        if (result == null) {
            tag = new Tag();
            result = mInflater.inflate(R.layout.item_user_channel, null);
            tag.posterView = (AsyncImageView) result.findViewById(R.id.poster);
            tag.titleView = (TextView) result.findViewById(R.id.title);
            tag.videoCountView = (TextView) result.findViewById(R.id.video_count);
            tag.fade = (FrameLayout) result.findViewById(R.id.fade);
            tag.iconLocal = (ImageView) result.findViewById(R.id.icon_local);
            result.setTag(tag);
        } else {
            tag = (Tag) result.getTag();
        }
        UserChannel channel = getItem(position);
        tag.posterView.setUrl(channel.image, R.drawable.ic_video_cap);
        tag.titleView.setText(channel.title);
        // The plural form is chosen by videos_count, and the same number fills the format
        // argument.
        String videoCount = mActivity.getResources().getQuantityString(R.plurals.video_count, channel.videos_count,
            channel.videos_count);
        tag.videoCountView.setText(videoCount);


        if (!channel.isLocal) {
            // Non-local rows are dimmed only in free mode and only below getCount() -
            // localChannelsCount - 20. For example, with 50 rows and 5 local ones, rows 0 to 24
            // are dimmed and the rest are not. With 25 or fewer non-local rows, none is dimmed.
            if (mFreeMode && position < getCount() - localChannelsCount - 20) {
                tag.fade.setForeground(new ColorDrawable(Color.parseColor("#44000000")));
            } else {
                // The foreground must be cleared explicitly, because a recycled row may still
                // carry dimming from its last use.
                tag.fade.setForeground(null);
            }
        } else {
            // Local rows follow free mode alone: every local row is dimmed while it is on.
            if (mFreeMode) {
                tag.fade.setForeground(new ColorDrawable(Color.parseColor("#44000000")));
            } else {
                tag.fade.setForeground(null);
            }
        }
        if (channel.isLocal) {
            tag.iconLocal.setVisibility(View.VISIBLE);
        } else {
            tag.iconLocal.setVisibility(View.GONE);
        }
        return result;
    }

    /**
     * Holds the child views of one row so that binding skips findViewById.
     */
    class Tag {
        AsyncImageView posterView;
        TextView titleView;
        TextView videoCountView;
        FrameLayout fade;
        ImageView iconLocal;
    }
}
