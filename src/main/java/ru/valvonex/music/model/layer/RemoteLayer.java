/*
 * Model layer that turns incoming message codes into background work. handleMessage picks a
 * loader, editor or sender runnable for each code and posts it to one of four worker handlers that
 * init creates. Catalog, profile, search and billing work each get their own HandlerThread, so
 * tasks on one queue run one at a time in post order while the four queues run in parallel.
 * Several cases post a follow-up runnable after the main task on the same handler and rely on that
 * ordering to report to the view only after the task has run. init must run before any message
 * arrives, because the handlers are unset until then.
 */
package ru.valvonex.music.model.layer;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.hippoapp.asyncmvp.core.Presenter;

import ru.valvonex.client.media.base.VideoStatistics;
import ru.valvonex.framework.model.Loginer;
import ru.valvonex.framework.model.MultiloadRunnable;
import ru.valvonex.framework.model.UpdateWatchHistory;
import ru.valvonex.framework.model.UserController;
import ru.valvonex.framework.model.VerimatrixRegistrator;
import ru.valvonex.framework.model.value.Genre;
import ru.valvonex.framework.model.value.User;
import ru.valvonex.framework.model.value.WatchHistory;
import ru.valvonex.framework.utils.LoginPasswordContainer;
import ru.valvonex.framework.utils.RemoteWorkStatus;
import ru.valvonex.music.model.Database;
import ru.valvonex.music.model.ItemsContainer;
import ru.valvonex.music.model.MainPageInfo;
import ru.valvonex.music.model.loader.ArtistLiker;
import ru.valvonex.music.model.loader.ArtistsSearcher;
import ru.valvonex.music.model.loader.ChannelEditor;
import ru.valvonex.music.model.loader.DeleteLocalChannels;
import ru.valvonex.music.model.loader.DeleteVideosFromChannel;
import ru.valvonex.music.model.loader.FVODOptionsLoader;
import ru.valvonex.music.model.loader.FeedbackSender;
import ru.valvonex.music.model.loader.FvodDataLoader;
import ru.valvonex.music.model.loader.LoaderArtistChannel;
import ru.valvonex.music.model.loader.LoaderArtists;
import ru.valvonex.music.model.loader.LoaderChart;
import ru.valvonex.music.model.loader.LoaderGenreChannel;
import ru.valvonex.music.model.loader.LoaderGenres;
import ru.valvonex.music.model.loader.LoaderGetVideoLikes;
import ru.valvonex.music.model.loader.LoaderNewChannel;
import ru.valvonex.music.model.loader.LoaderNovelty;
import ru.valvonex.music.model.loader.LoaderPromo;
import ru.valvonex.music.model.loader.LoaderRestorePassword;
import ru.valvonex.music.model.loader.LoaderSendVideoLike;
import ru.valvonex.music.model.loader.LoaderUserChannel;
import ru.valvonex.music.model.loader.LoaderUserChannels;
import ru.valvonex.music.model.loader.LoaderVkChannel;
import ru.valvonex.music.model.loader.LoaderWizardChannel;
import ru.valvonex.music.model.loader.PostDeleteChannel;
import ru.valvonex.music.model.loader.PostVideoToChannel;
import ru.valvonex.music.model.loader.Registrator;
import ru.valvonex.music.model.loader.Searcher;
import ru.valvonex.music.model.social.VkontakteUtils;
import ru.valvonex.music.model.value.EditChannelContainer;
import ru.valvonex.music.model.value.Feedback;
import ru.valvonex.music.model.value.MusicInfo;
import ru.valvonex.music.model.value.Person;
import ru.valvonex.music.model.value.UserChannel;
import ru.valvonex.music.model.value.WizardChannelParams;
import ru.valvonex.music.utils.Constants;

@Presenter.ModelLayer
public class RemoteLayer implements Presenter.ModelLayerInterface{

    /**
     * Status object handed only to the login step; this class never reads it itself.
     */
    private final RemoteWorkStatus mStatus = new RemoteWorkStatus();
    /**
     * Each handler is bound to the looper of its own HandlerThread by init, and all four stay null
     * until then.
     */
    private Handler handlerCatalog;
    private Handler handlerProfile;
    private Handler handlerSearch;
    private Handler handlerBilling;

    /**
     * No case runs a task inline: each one reads message.obj, arg1 or the data bundle as the
     * arguments for its code, builds runnables and posts them.
     */
    @Override
    public boolean handleMessage(Message message) {
        switch (message.what) {
            case Constants.GET_USER_CHANNELS:
                handlerProfile.post(new LoaderUserChannels());
                break;
            case Constants.GET_VK_CHANNEL:
                handlerCatalog.post(new LoaderVkChannel());
                break;
            case Constants.GET_VIDEO_LIKES:
                handlerProfile.post(new LoaderGetVideoLikes((Integer) message.obj));
                break;
            case Constants.SEND_VIDEO_LIKE:
                handlerProfile.post(new LoaderSendVideoLike((Integer) message.obj, message
                        .arg1));
                break;
            // Login request: the login step and an avatar step are wrapped into one
            // MultiloadRunnable on the profile queue, with the avatar step placed after the login
            // step in the array so it reads the user that login set.
            case 6208:
                Loginer loginer = new Loginer((LoginPasswordContainer) message.obj, mStatus, Database.getInstance());
                Runnable avatarLoader = new Runnable() {
                    @Override
                    public void run() {
                        User user = UserController.getInstance().getCurrentUser();
                        // Skipped when nobody is logged in or the user did not join through VK;
                        // the fetched avatar is written straight onto the shared current-user
                        // object.
                        if (user != null && user.joinVk) {
                            user.avatar = VkontakteUtils.getAvatar();
                        }
                    }
                };
                MultiloadRunnable loginSteps =  new MultiloadRunnable(new Runnable[]{loginer, avatarLoader});
                handlerProfile.post(loginSteps);
                break;
            case Constants.REQUEST_REGISTER:
                handlerProfile.post(new Registrator((LoginPasswordContainer) message.obj));
                break;
            case Constants.REQUEST_RESTORE_PASSWORD:
                handlerProfile.post(new LoaderRestorePassword((String) message.obj));
                break;
            case Constants.ADD_CHANNEL:
                // The name and saving flag fall back to null and false when the bundle is missing
                // or lacks the keys, e.g. a message with only obj set posts LoaderNewChannel(null,
                // infos, false).
                String name = null;
                Bundle extras = message.getData();
                if (extras != null) {
                    name = extras.getString("EXTRA_CHANNEL_NAME");
                }
                boolean saving = false;
                if (extras != null) {
                    saving = extras.getBoolean("EXTRA_CHANNEL_SAVING", false);
                }
                handlerCatalog.post(new LoaderNewChannel(name, (MusicInfo[]) message.obj, saving));
                break;
            case Constants.ADD_VIDEOS_TO_CHANNEL:
                Bundle bundle = message.getData();
                // A missing bundle yields a null target channel, which is passed on as is.
                UserChannel targetChannel = bundle == null ? null : (UserChannel) bundle
                        .getParcelable("EXTRA_CHANNEL");
                handlerCatalog.post(new PostVideoToChannel(targetChannel, (MusicInfo[]) message.obj));
                break;
            case Constants.ADD_WIZARD_CHANNEL:
                Bundle data = message.getData();
                String artistNameWizard = (String) message.obj;
                // The wizard parameters sit in the bundle under the artist name itself, so the
                // sender must use the same string as both obj and key.
                WizardChannelParams params = data.getParcelable(artistNameWizard);
                handlerCatalog.post(new LoaderWizardChannel(artistNameWizard, params));
                break;
            case Constants.APPLY_EDIT_CHANNEL:
                // ChannelEditor runs the edit steps; the runnable posted right after it on the
                // same catalog queue echoes the container back to the view, and queue order means
                // that echo is sent only after ChannelEditor.run has returned.
                EditChannelContainer ecc = (EditChannelContainer) message.obj;
                handlerCatalog.post(new ChannelEditor(ecc));
                Runnable run1 = new Runnable() {
                    @Override
                    public void run() {
                        Presenter.getInst().sendViewMessage(Constants.APPLY_EDIT_CHANNEL, ecc);
                    }
                };
                handlerCatalog.post(run1);
                break;
            case Constants.DELETE_CHANNEL:
                handlerCatalog.post(new PostDeleteChannel((UserChannel) message.obj));
                break;
            case Constants.DELETE_LOCAL_CHANNELS:
                handlerProfile.post(new DeleteLocalChannels());
                break;
            case Constants.DELETE_VIDEOS_FROM_CHANNEL:
                Bundle deleteBundle = message.getData();
                UserChannel deleteFromChannel = deleteBundle == null ? null : (UserChannel) deleteBundle
                        .getParcelable("EXTRA_DELETE_FROM_CHANNEL");
                handlerCatalog.post(new DeleteVideosFromChannel(deleteFromChannel, (MusicInfo[]) message.obj));
                break;
            case Constants.MOVE_VIDEOS_TO_CHANNEL:
                // Moves videos: removes them from one channel and posts them to another
                Bundle moveBundle = message.getData();
                // Both channels come from one bundle under different keys; the same MusicInfo
                // array goes to the delete and post steps, with delete listed first.
                UserChannel toChannel = moveBundle == null ? null : (UserChannel) moveBundle
                        .getParcelable("EXTRA_CHANNEL");
                UserChannel fromChannel = moveBundle == null ? null : (UserChannel) moveBundle
                        .getParcelable("EXTRA_DELETE_FROM_CHANNEL");
                Runnable move = new MultiloadRunnable(new Runnable[]{
                        new DeleteVideosFromChannel(fromChannel, (MusicInfo[]) message.obj),
                        new PostVideoToChannel(toChannel, (MusicInfo[]) message.obj)});
                handlerCatalog.post(move);
                // Posted after the move on the catalog queue, so the completion message follows
                // the move task.
                handlerCatalog.post(new Runnable() {
                    @Override
                    public void run() {
                        Presenter.getInst().sendViewMessage(Constants.MOVE_VIDEOS_TO_CHANNEL);
                    }
                });
                break;
            case Constants.ARTIST_TO_FROM_FAVORITE:
                handlerProfile.post(new ArtistLiker((Person) message.obj));
                break;
            case VideoStatistics.MSG_UPDATE_WATCH_HISTORY:
                handlerProfile.post(new UpdateWatchHistory((WatchHistory) message.obj, Database.getInstance()));
                break;
            // Code 6201 posts a registration step on the profile queue.
            case 6201:
                handlerProfile.post(new VerimatrixRegistrator());
                return true;
            case Constants.GET_MAIN_PAGE_INFO:
                // One MainPageInfo instance is handed to all four loaders to fill; it is final so
                // the anonymous runnable below can capture it.
                final MainPageInfo info = new MainPageInfo();
                Runnable mainPageLoaders = new MultiloadRunnable(new Runnable[]{new LoaderPromo(info), new LoaderChart(info),
                        new LoaderNovelty(info), new LoaderGenres(info)});
                handlerCatalog.post(mainPageLoaders);

                // Posted after the loaders on the catalog queue, so it hands the info to the view
                // only after the loader task has run; posting it to another handler would let it
                // race the loaders.
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        Presenter.getInst().sendViewMessage(Constants.PUT_MAIN_PAGE_INFO, info);
                    }
                };
                handlerCatalog.post(runnable);
                break;
            case Constants.SEND_FEEDBACK:
                handlerProfile.post(new FeedbackSender((Feedback) message.obj));
                break;
            case Constants.GET_NOVELTY:
                handlerCatalog.post(new LoaderNovelty());
                break;
            case Constants.GET_CHART:
                handlerCatalog.post(new LoaderChart());
                break;
            case Constants.GET_ARTISTS:
                handlerCatalog.post(new LoaderArtists((ItemsContainer) message.obj));
                break;
            case Constants.GET_GENRE_CHANNEL:
                handlerCatalog.post(new LoaderGenreChannel((Genre) message.obj));
                break;
            case Constants.GET_ARTIST_CHANNEL:
                handlerCatalog.post(new LoaderArtistChannel((Person) message.obj));
                break;
            case Constants.REQUEST_SEARCH_ARTISTS:
                // Searches use their own queue, so a slow search does not wait behind catalog
                // loads, nor catalog loads behind it.
                handlerSearch.post(new ArtistsSearcher(
                        (ItemsContainer<Person>) message.obj));
                break;
            case Constants.SEARCH:
                handlerSearch.post(new Searcher((ItemsContainer) message.obj));
                break;
            case Constants.GET_USER_CHANNEL:
                handlerCatalog.post(new LoaderUserChannel((UserChannel) message.obj));
                break;
            case Constants.REQUEST_UPDATE_USER_INFOS:
                // Refreshes the favorite artists and the user's channel list together as one task
                // on the profile queue.
                Runnable runner = new MultiloadRunnable(new Runnable[]{
                        new LoaderArtists.FavoriteArtistsUpdater(),
                        new LoaderUserChannels()});
                handlerProfile.post(runner);
                break;
            // Codes 2175 and 2173 start billing loaders on the separate billing queue.
            case 2175:
                handlerBilling.post(new FvodDataLoader());
                break;
            case 2173:
                handlerBilling.post(new FVODOptionsLoader());
                break;
            default:
                return false;

        }
        return false;
    }

    /**
     * Creates the four worker threads and binds a handler to each; handleMessage posts through
     * these handlers, so this must run first.
     */
    @Override
    public void init(Context context) {
        // Worker threads run one step below the main thread priority
        int priority = Looper.getMainLooper().getThread().getPriority();
        // Lowers the priority only while the result stays in Java's range, e.g. a main thread at 5
        // gives workers 4, but one already at Thread.MIN_PRIORITY (1) leaves workers at 1.
        if (priority - 1 >= Thread.MIN_PRIORITY) {
            priority = priority - 1;
        }
        handlerCatalog = new Handler(
                startHandlerThread("catalog", priority).getLooper());
        handlerProfile = new Handler(
                startHandlerThread("profile", priority).getLooper());
        handlerSearch = new Handler(
                startHandlerThread("search", priority).getLooper());
        handlerBilling = new Handler(
                startHandlerThread("billing", priority).getLooper());
    }

    /**
     * Priority is set before start so the thread begins at it; start() must precede getLooper(),
     * which waits for the new thread to prepare its looper.
     */
    private HandlerThread startHandlerThread(String threadName, int priority) {
        HandlerThread handlerThread = new HandlerThread(threadName);
        handlerThread.setPriority(priority);
        handlerThread.start();
        return handlerThread;
    }

    @Override
    public Object getStatus() {
        return null;
    }

}
