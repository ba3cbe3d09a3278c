/*
 * Shows two music items side by side, each inflated from the same item layout with its download
 * area hidden. setVideos binds a MusicInfo to each slot and hides any slot given null, while
 * measuring and layout split the width evenly between the two. Clicking an item opens the video
 * player for it; clicking its add button opens the channel dialog for a signed-in user or the
 * login screen otherwise.
 */
package ru.valvonex.music.view.widget;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ru.valvonex.framework.model.UserController;
import ru.valvonex.framework.view.GrandActivity;
import ru.valvonex.music.R;
import ru.valvonex.music.media.IviVideoPlayerActivity;
import ru.valvonex.music.model.value.MusicInfo;
import ru.valvonex.music.view.MainActivity;
import ru.valvonex.music.view.dialogs.AddToChannelDialog;

public class VideoDoubleView extends ViewGroup implements View.OnClickListener {
    private static final int VIEWS_COUNT = 2;
    
    /**
     * Holds one slot's inflated views and the MusicInfo last bound to it, which onClick reads.
     */
    class Tag {
        public View     rootView;
        public AsyncImageView image;
        public TextView title;
        public TextView artist;
        public ImageView addButton;
        public MusicInfo info;
    }

    private Tag[] views = new Tag[VIEWS_COUNT];
    private GrandActivity mActivity; 

    public VideoDoubleView(GrandActivity activity) {
        super(activity);
        final LayoutInflater inflater = activity.getLayoutInflater();
        mActivity = activity;
        
        for (int i = 0; i < VIEWS_COUNT; i++) {
            Tag tag = new Tag();
            tag.rootView = inflater.inflate(R.layout.item_music_info, null);
            tag.rootView.findViewById(R.id.download_layout).setVisibility(View.INVISIBLE);
            tag.image = (AsyncImageView) tag.rootView.findViewById(R.id.poster);
            tag.title = (TextView) tag.rootView.findViewById(R.id.music_title);
            tag.artist = (TextView) tag.rootView.findViewById(R.id.music_artist);
            tag.addButton = (ImageView) tag.rootView.findViewById(R.id.button_add);
            views[i] = tag;
            tag.addButton.setOnClickListener(this);
            tag.rootView.setOnClickListener(this);
            addView(tag.rootView);
        }
    }

    /**
     * Reads indices 0 and 1, so the array needs at least two entries; each non-null entry also
     * needs at least one artist, because the first artist's name is shown.
     */
    public void setVideos(MusicInfo[] videos) {
        
        for (int i = 0; i < VIEWS_COUNT; i++) {
            final MusicInfo video = videos[i];
            views[i].info = video;
            if(video != null) {
                views[i].rootView.setVisibility(View.VISIBLE);
                views[i].image.setUrl(video.getThumb(), null);
                views[i].title.setText(video.title);
                views[i].artist.setText(video.musicArtists[0].name);
            }
            else {
                views[i].rootView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        for (int i = 0; i < VIEWS_COUNT; i++) {
            // Sets the item's player fields before passing it as a parcelable extra, so the player
            // receives the bound item with needreload off and its video selected for playback.
            if (v == views[i].rootView) {
                final MusicInfo info = views[i].info;
                info.needreload = false;
                info.videoForPlayer = info.video;
                Intent intent = new Intent(mActivity, IviVideoPlayerActivity.class);
                Bundle extras = new Bundle();
                extras.putParcelable("short_content_info_video_key", info);
                intent.putExtras(extras);
                mActivity.startActivity(intent);
                
            } else if (v == views[i].addButton) {
                // Being signed in means the UserController has a current user.
                final boolean isAuth = UserController.getInstance().getCurrentUser() != null;
                if (isAuth) {
                    final MusicInfo info = views[i].info;
                    final AddToChannelDialog dialog = new AddToChannelDialog(mActivity, new MusicInfo[] { info });
                    dialog.show();
                } else {
                    mActivity.showFragTwo(null, MainActivity.FRAGMENT_LOGIN);
                }
            }
        }
        
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Uses integer division: a width of 1001 pixels gives two 500-pixel slots and leaves the
        // last pixel empty.
        final int viewWidth = (right - left) / VIEWS_COUNT;
        final int viewHeight = bottom - top;
        for (int i = 0; i < VIEWS_COUNT; i++) {
            // Gone slots get zero-size bounds, while visible slots keep their index position, so a
            // lone visible second slot still sits in the right half.
            if (views[i].rootView.getVisibility() == View.GONE) {
                views[i].rootView.layout(0, 0, 0, 0);
            } else {
                views[i].rootView.layout(i * viewWidth, 0, (i + 1) * viewWidth, viewHeight);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxHeight = 0;
        // resolveSize called with the spec's own size returns that size in every mode, so the view
        // takes the full width it is offered.
        final int width = resolveSize(MeasureSpec.getSize(widthMeasureSpec), widthMeasureSpec);
        final int viewWidth = width / VIEWS_COUNT;

        for (int i = 0; i < VIEWS_COUNT; i++) {
            // Both slots are measured at exactly half the width, including any that are gone, and
            // the taller one sets the height, resolved against the parent's height spec.
            views[i].rootView.measure(MeasureSpec.makeMeasureSpec(viewWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
            maxHeight = Math.max(views[i].rootView.getMeasuredHeight(), maxHeight);
        }
        final int heightSize = resolveSize(maxHeight, heightMeasureSpec);
        setMeasuredDimension(width, heightSize);
    }

}
