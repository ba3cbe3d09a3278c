/*
 * Loads content on the model side. A 3001 message carrying a MusicInputData is handled on a
 * background thread. That thread gathers full content details, related items, a genre playlist,
 * likes and subscription products, then posts a MusicOutputData to the view with 3001, or 3002 if
 * loading throws. A downloaded copy replaces matching remote files and lets playback go on from
 * the local file when the content request fails. init must run before any message arrives, since
 * it creates the handler.
 */
package ru.valvonex.music.media;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.hippoapp.asyncmvp.core.Presenter;

import java.util.List;

import ru.valvonex.framework.model.BaseRpcContextCreator;
import ru.valvonex.framework.model.IviJsonRpc;
import ru.valvonex.framework.model.RpcContext;
import ru.valvonex.framework.model.UserController;
import ru.valvonex.framework.model.value.IviFile;
import ru.valvonex.framework.model.value.User;
import ru.valvonex.framework.model.value.Video;
import ru.valvonex.framework.model.value.VideoFull;
import ru.valvonex.framework.utils.BaseUtils;
import ru.valvonex.framework.utils.L;
import ru.valvonex.music.billing.RequesterBilling;
import ru.valvonex.music.model.Database;
import ru.valvonex.music.model.Requester;
import ru.valvonex.music.model.download.DownloadInfo;
import ru.valvonex.music.model.value.FvodOptions;
import ru.valvonex.music.model.value.Likes;
import ru.valvonex.music.model.value.MusicInfo;

@Presenter.ModelLayer
public class VideoLayer implements Presenter.ModelLayerInterface {
    private Handler handler;
    private Context mContext;

    /**
     * A null user gives no session and user id -1 for the download lookup;
     * data.info.videoForPlayer must be set, or set by the reload, since its id drives every
     * request.
     */
    private MusicOutputData loadData(final MusicInputData data, final User user) throws Exception {
        String session = null;
        if (user != null) {
            session = user.session;
        }
        int user_id = -1;
        if (user != null) {
            user_id = user.id;
        }
        if (data.info.needreload) {
            data.info = Requester.getContentInfo(data.info.id);
            data.info.videoForPlayer = data.info.video;
        }
        final Video videoFP = data.info.videoForPlayer;

        RpcContext rpcContext = data.rpcContext;
        if (rpcContext == null) {
            L.e("videoFP:" + (videoFP == null));
            rpcContext = BaseRpcContextCreator.create(videoFP.id);
        }
        // Looked up before the content request so it can serve as the fallback below.
        DownloadInfo downloadInfo = Database.getInstance().getDownloadInfo(videoFP.id, true, user_id);
        VideoFull videoFull;
        MusicInfo[] videoWatchElse = data.videoWatchElse;
        MusicInfo[] playList = data.playList;
        Likes videoLikes = null;
        try {
            videoFull = IviJsonRpc.getContent(videoFP.id, rpcContext, Database.getInstance());
            if (downloadInfo != null) {
                IviFile[] files = videoFull.files;
                IviFile localFile = downloadInfo.file;
                // Each remote file with the same format as the local copy is replaced in place,
                // e.g. formats A, B, C with a local B give A, local, C.
                for (int i = 0; i < files.length; i++) {
                    if (localFile.content_format.equals(files[i].content_format)) {
                        files[i] = localFile;
                    }
                }
            }
        } catch (Exception e) {
            // A downloaded item yields a minimal VideoFull with its title and the single local
            // file; without one the error propagates and the view gets 3002.
            if (downloadInfo != null) {
                videoFull = new VideoFull();
                videoFull.title = downloadInfo.contentInfo.title;
                videoFull.files = new IviFile[]{downloadInfo.file};
            } else {
                throw e;
            }
        }

        try {
            if (data.videoWatchElse == null) {
                videoWatchElse = Requester.getVideoRelated(videoFP.id, 20);
            }
            // A playlist is fetched from the first genre only when none was passed in and the info
            // has a genre.
            if ((data.playList == null || data.playList.length == 0) && data.info.genres != null && data.info.genres.length > 0) {
                List<MusicInfo> list = Requester.getByGenre(data.info.genres[0]);
                playList = new MusicInfo[list.size()];
                list.toArray(playList);
            }
            videoLikes = Requester.getVideoLikes(videoFP.id, session);
        } catch (Exception e) {
            // Errors here are swallowed when offline or when nothing is downloaded, leaving the
            // fields as passed in and likes null; they abort the load only when online with a
            // download.
            if (BaseUtils.isNetworkAvailable(mContext) && downloadInfo != null) {
                throw e;
            }
        }
        // Offline the subscription is not asked for, so a downloaded file still plays.
        FvodOptions fo = BaseUtils.isNetworkAvailable(mContext) ? RequesterBilling.requestFvodOptions() : null;
        if (fo != null) {
            // The subscription product title is stored on the context the output carries.
            rpcContext.products = fo.title;
        }
        final MusicOutputData out = new MusicOutputData();
        out.info = data.info;
        out.context = rpcContext;
        out.videoFull = videoFull;
        out.videoWatchElse = videoWatchElse;
        out.playList = playList;
        out.videoLikes = videoLikes;
        return out;
    }

    @Override
    public boolean handleMessage(final Message msg) {
        if (msg.what == 3001) {
            final MusicInputData data = (MusicInputData) msg.obj;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        final User user = UserController.getInstance().getCurrentUser();
                        final MusicOutputData out = loadData(data, user);
                        Presenter.getInst().sendViewMessage(3001, out);
                    } catch (Exception e) {
                        L.e(e);
                        e.printStackTrace();
                        Presenter.getInst().sendViewMessage(3002);
                    }
                }
            });
        }
        return false;
    }

    @Override
    public Object getStatus() {
        return null;
    }

    @Override
    public void init(Context applicationContext) {
        this.mContext = applicationContext;
        HandlerThread handlerThread = new HandlerThread("film");
        // The loader thread runs at the main thread's priority.
        handlerThread.setPriority(Looper.getMainLooper().getThread().getPriority());
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }
}
