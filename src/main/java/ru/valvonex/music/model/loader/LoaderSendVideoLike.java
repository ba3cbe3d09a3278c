/*
 * Sends a like value for one video and posts the Likes returned by Requester as PUT_VIDEO_LIKES.
 * This is the same message LoaderGetVideoLikes posts, so the view handles both results alike.
 * Errors become LOAD_DATA_ERROR.
 */
package ru.valvonex.music.model.loader;

import com.hippoapp.asyncmvp.core.Presenter;

import ru.valvonex.music.model.Requester;
import ru.valvonex.music.model.value.Likes;
import ru.valvonex.music.utils.Constants;

@SuppressWarnings("FieldCanBeLocal")
public class LoaderSendVideoLike implements Runnable {
    private long id;
    private int like;
    public LoaderSendVideoLike(long id, int like) {
        this.id = id;
        this.like = like;
    }

    @Override
    public void run() {
        try {
            Likes l = Requester.likeVideo(id, like);
            Presenter.getInst().sendViewMessage(Constants.PUT_VIDEO_LIKES, l);
        } catch (Exception e) {
            Presenter.getInst().sendViewMessage(Constants.LOAD_DATA_ERROR);
        }
    }
}
