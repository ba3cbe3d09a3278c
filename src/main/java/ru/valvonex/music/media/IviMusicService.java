/*
 * Extends MusicService with a playlist. The start intent may carry a playlist scheme, whose
 * message is sent to the model through Presenter. The reply matching the scheme's receiveMsg fills
 * the PlaylistManager, shuffled if requested, before the player data goes out as message 3001.
 * Next and previous messages step through the playlist with wraparound, and playContent switches
 * tracks, keeping the previous item so that message 3002 can restore it. Leaving the playlist
 * clears the manager and the scheme, so later scheme replies are ignored.
 */
package ru.valvonex.music.media;

import android.content.Intent;
import android.os.Message;

import com.hippoapp.asyncmvp.core.Presenter;

import java.util.Collections;
import java.util.List;

import ru.valvonex.music.model.value.MusicInfo;
import ru.valvonex.music.model.value.PlayListScheme;
import ru.valvonex.music.utils.Constants;

public class IviMusicService extends MusicService {

    private PlaylistManager mPlayListManager;
    private PlayListScheme mPlaylistScheme;
    private MusicInfo[] mWatchElseVideo;
    private MusicInfo mBuffLastInfo;
    private boolean isShuffleOn = false;
    public static final String TAG =  IviMusicService.class.getSimpleName();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A fresh manager on every start command drops any earlier playlist and position.
        mPlayListManager = new PlaylistManager();
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Requires intent extras. With a scheme, player data is sent only after the playlist reply
     * arrives in handleMessage; without one it is sent at once.
     */
    @Override
    protected void initFromIntent(final Intent intent) {
        shortContentInfoVideo = getContentInfoFromIntent(intent);
        mPlaylistScheme = intent.getExtras().getParcelable("EXTRA_PLAYLIST_SCHEME");
        isShuffleOn = intent.getExtras().getBoolean("EXTRA_SHUFFLE", false);
        if (mPlaylistScheme != null)
            Presenter.getInst().sendModelMessage(mPlaylistScheme.sendMsg, mPlaylistScheme.arg1, mPlaylistScheme.arg2, mPlaylistScheme.getObject());
        else
            sendDataToModel();
    }

    @Override
    protected MusicInputData prepareDataForModel() {
        MusicInputData data = super.prepareDataForModel();
        // playList is null once playContent() has left the playlist.
        data.playList = mPlayListManager == null ? null : mPlayListManager.getPlayListVideo();
        data.videoWatchElse = mWatchElseVideo;
        return data;
    }

    @Override
    protected void sendDataToModel() {
        sendDelayDataToModel();
    }

    /**
     * Skips sending while a scheme is set but the manager is gone; in every other state the
     * current data goes out as message 3001.
     */
    private void sendDelayDataToModel() {
        if (mPlaylistScheme == null || mPlayListManager != null) {
            final MusicInputData data = prepareDataForModel();
            Presenter.getInst().sendModelMessage(3001, data);
        }
    }

    /**
     * Recreates the manager if playContent() cleared it, loads the model's playlist and points the
     * position at the current item by id.
     */
    @Override
    protected void onInitialize(MusicOutputData data) {
        super.onInitialize(data);
        if(mPlayListManager == null)
            mPlayListManager = new PlaylistManager();
        mPlayListManager.setPlaylist(data.playList);
        mPlayListManager.setCurrentVideo(shortContentInfoVideo);
    }

    /**
     * Plays the next item with wraparound, first copying its video into videoForPlayer; returns
     * false when the playlist is empty or unset. The position itself moves inside playContent()
     * through setCurrentVideo.
     */
    private boolean playNext() {
        final MusicInfo nextVideo = mPlayListManager.getNextVideo();
        if (nextVideo != null) {
            nextVideo.videoForPlayer = nextVideo.video;
            return playContent(nextVideo, false);
        }
        return false;
    }

    private boolean playPrevious() {
        final MusicInfo previousVideo = mPlayListManager.getPreviousVideo();
        if (previousVideo != null) {
            previousVideo.videoForPlayer = previousVideo.video;
            return playContent(previousVideo, false);
        }
        return false;
    }

    /**
     * Returns false for null with no change. Otherwise it resets and pauses the player, then
     * either drops the playlist (isLeavingPlaylist) or moves its position to this item. It clears
     * the watch-else list and keeps the old item for message 3002. It then resends data to the
     * model and forwards the request through mSAC, with arg1 set to 1 when leaving.
     */
    public synchronized boolean playContent(final MusicInfo video, boolean isLeavingPlaylist) {
        if (video != null) {
            reset();
            mediaPlayer.pause(false);
            if(isLeavingPlaylist){
                mPlayListManager = null;
                mPlaylistScheme = null;
            } else if(mPlayListManager != null)
                mPlayListManager.setCurrentVideo(video);
            mWatchElseVideo = null;
            mBuffLastInfo = shortContentInfoVideo;
            shortContentInfoVideo = video;
            sendDataToModel();
            mSAC.sendMessage(Constants.MSG_PLAY_CONTENT, isLeavingPlaylist ? 1 : 0, 0, video);
            return true;
        }
        return false;
    }

    @Override
    public boolean handleMessage(final Message msg) {
        // A reply to the scheme's request: the list is shuffled in place when shuffle is on,
        // copied to an array and stored, and then the player data is sent.
        if (mPlaylistScheme != null && mPlaylistScheme.receiveMsg == msg.what) {
            final List<MusicInfo> playList = (List<MusicInfo>) msg.obj;
            if (isShuffleOn) {
                Collections.shuffle(playList);
            }
            final MusicInfo[] playListArray = new MusicInfo[playList.size()];
            playList.toArray(playListArray);
            mPlayListManager.setPlaylist(playListArray);
            sendDataToModel();
            return false;
        }

        switch (msg.what) {

            // next track requested
            case Constants.MSG_PLAY_NEXT:
                playNext();
                return true;

            // previous track requested
            case Constants.MSG_PLAY_PREVIOUS:
                playPrevious();
                return true;

            // play the given track
            case Constants.MSG_PLAY_CONTENT:
                playContent((MusicInfo) msg.obj, msg.arg1 == 1);
                return true;

            // Restores the item played before the last playContent() and points the playlist at
            // it, then falls through to the base handler.
            case 3002:
                if(mBuffLastInfo != null) {
                    shortContentInfoVideo = mBuffLastInfo;
                    mPlayListManager.setCurrentVideo(shortContentInfoVideo);
                }
                break;
        }
        return super.handleMessage(msg);
    }


    /**
     * Holds the playlist array and the current index; the index changes only through
     * setCurrentVideo and setCurrentVideoPosition, never in the next/previous getters.
     */
    class PlaylistManager {

        private MusicInfo[] playListVideo;
        private int currentVideoPosition = 0;

        /**
         * Wraps to the first item past the end: with length 5 and position 4, index 5 is out of
         * range, so item 0 is returned.
         */
        public MusicInfo getNextVideo() {
            if (playListVideo == null || playListVideo.length == 0)
                return null;

            final int position = currentVideoPosition + 1;
            return position >= playListVideo.length ? playListVideo[0] : playListVideo[position];
        }

        /**
         * Wraps to the last item before the start: with position 0 and length 5, item 4 is
         * returned.
         */
        public MusicInfo getPreviousVideo() {
            if (playListVideo == null || playListVideo.length == 0)
                return null;

            final int position = currentVideoPosition - 1;
            return position < 0 ? playListVideo[playListVideo.length - 1] : playListVideo[position];
        }

        public int getCurrentVideoPosition() {
            return currentVideoPosition;
        }

        /**
         * Requires a playlist to have been set.
         */
        public MusicInfo getCurrentVideo() {
            return playListVideo[currentVideoPosition];
        }


        public void setCurrentVideoPosition(int currentVideoPosition) {
            this.currentVideoPosition = currentVideoPosition;
        }

        /**
         * Finds the first item with the same id; no match or no playlist leaves the position
         * unchanged.
         */
        public void setCurrentVideo(MusicInfo video) {
            if (playListVideo != null) {
                int i = 0;
                for (MusicInfo v : playListVideo) {
                    if (v.id == video.id) {
                        currentVideoPosition = i;
                        break;
                    }
                    i++;
                }
            }
        }

        public void setPlaylist(MusicInfo[] playList) {
            playListVideo = playList;
        }

        public MusicInfo[] getPlayListVideo() {
            return playListVideo;
        }
    }

}
