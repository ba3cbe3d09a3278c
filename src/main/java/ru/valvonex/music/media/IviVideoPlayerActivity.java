/*
 * Runs a video player screen with a double sliding drawer that holds a playlist gallery and a
 * recommendations gallery, plus volume, like, share, add-to-channel and download controls.
 * onCreate wires views and adapters, and prepareServiceIntent hands the playback service a
 * Messenger built on this activity's Handler, so service replies arrive in handleMessage.
 * onInitialize then fills the adapters with the playlist and recommendations, and later track
 * changes go out as mSAC messages (playNext, playPrevious, playContent) and come back as
 * MSG_PLAY_CONTENT. The current video lives in shortContentInfoVideo, with the previous one kept
 * in mBuffLastInfo so an error reply can restore it. The download-preparing listener is registered
 * in onCreate and must be unregistered in onDestroy.
 */
package ru.valvonex.music.media;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.hippoapp.asyncmvp.core.Presenter;

import java.util.ArrayList;

import ru.valvonex.client.media.base.AvdController;
import ru.valvonex.client.media.base.IviMediaPleer;
import ru.valvonex.framework.model.BaseContentInfo;
import ru.valvonex.framework.model.GAHelper;
import ru.valvonex.framework.model.UserController;
import ru.valvonex.framework.model.value.User;
import ru.valvonex.framework.social.FBPoster;
import ru.valvonex.framework.social.WallPost;
import ru.valvonex.framework.utils.BaseUtils;
import ru.valvonex.framework.utils.L;
import ru.valvonex.framework.widget.HorizontalListView;
import ru.valvonex.music.R;
import ru.valvonex.music.model.FvodController;
import ru.valvonex.music.model.GAEvents;
import ru.valvonex.music.model.VIPSettings;
import ru.valvonex.music.model.download.IviDownloadManager;
import ru.valvonex.music.model.download.IviDownloadStatus;
import ru.valvonex.music.model.value.Channel;
import ru.valvonex.music.model.value.IconItem;
import ru.valvonex.music.model.value.Likes;
import ru.valvonex.music.model.value.MusicInfo;
import ru.valvonex.music.utils.Constants;
import ru.valvonex.music.utils.ErrorHandler;
import ru.valvonex.music.utils.Utils;
import ru.valvonex.music.view.MainActivity;
import ru.valvonex.music.view.dialogs.ActionsDialog;
import ru.valvonex.music.view.dialogs.AddToChannelDialog;
import ru.valvonex.music.view.dialogs.BuyFvodDialog;
import ru.valvonex.music.view.dialogs.IviDialog;
import ru.valvonex.music.view.dialogs.IviDialogs;
import ru.valvonex.music.view.widget.ProgressBarVertical;

/**
 * Drawer callbacks restyle the handle buttons and swap the landscape gallery adapter, and item
 * clicks from every gallery are routed through one onItemClick. Size changes re-scroll a gallery
 * to the current item, and volume keys are funnelled through changeVolume.
 */
public class IviVideoPlayerActivity extends VideoPlayerActivity implements SlidingDrawerDouble.OnDrawerChangedListener, AdapterView.OnItemClickListener, IVolumeChanger, HorizontalListView.OnSizeChangedListener
{
	/**
	 * Keys for the launching intent's extras; all extras are also copied into the service intent.
	 */
	public static final String EXTRA_MODE = "EXTRA_MODE";
	public static final String EXTRA_CHANNEL = "EXTRA_CHANNEL";
	public static final String EXTRA_PLAYLIST_NAME = "EXTRA_PLAYLIST_NAME";
	public static final String RELATED_VIDEO = "related_video";
	public static final int CHANNEL_MODE = 0;
	public static final int ARTIST_MODE = 1;
	/**
	 * Read from EXTRA_MODE in onCreate; getInt yields 0, which equals CHANNEL_MODE, when the extra
	 * is absent.
	 */
	private int mPlayBackMode;
	private Channel mChannel;
	private AudioManager mAudio;
	private ProgressBarVertical mAudioProgress;
	private ImageView mSoundIcon;
	
	private FBPoster socialPoster;
	
	/**
	 * Slider type TYPE_SLIDER_FIRST is the recommendations drawer, the other type is the playlist
	 * drawer.
	 */
	private SlidingDrawerDouble slidingDrawer;
	/**
	 * Landscape gallery; it shows whichever adapter belongs to the drawer last selected in
	 * onDrawerChanged.
	 */
	private HorizontalListView horizontalGallery;
	private HorizontalListView verticalPlayListGallery;
	private Button buttonLikeVideo;
	private Button buttonVerticalLikeVideo;
	private HorizontalListView verticalRecommendationGallery;
	
	private Button buttonRecommendationsHandler;
	private Button buttonPlayListHandler;
	
	/**
	 * Tablet-only second playlist gallery; it stays null on phones, so every use is guarded by
	 * isTablet or a null check.
	 */
	private HorizontalListView verticalPlayListGallery2;
	private ImageView mDownloadBtn;
	private ImageView mDownloadBtnPort;

	/**
	 * Holds the second half of the playlist in tablet portrait; null on phones.
	 */
	private WatchElseAdapter playListAdapter2;
	
	private WatchElseAdapter playListAdapter;

	private WatchElseAdapter watchElseAdapter;

	private MusicInfo[] mWatchElseVideo;

	private MusicInfo[] mPlaylist;

	/**
	 * Stays null until likes arrive, and handleLikeClick does nothing while it is null.
	 */
	private Likes videoLikes;

	private VideoPlayerBack videoPlayerBack;

	private String mPlayListName;
	/**
	 * Seek step for D-pad left/right: 5 * 60 * 1000 = 300000 ms.
	 */
	private final int FIVE_MINUTES = 5 * 60 * 1000;
	/**
	 * Created in onCreate; handleMessage forwards error codes to it.
	 */
	private ErrorHandler errorHelper = null;
	

	@Override
	protected int getLayoutId()
	{
		return R.layout.video_player;
	}

	/**
	 * Back closes an open drawer first, so leaving the player takes a second press.
	 */
	@Override
	public void onBackPressed()
	{
		if (slidingDrawer.isOpened())
		{
			slidingDrawer.close();
		} else
		{
			super.onBackPressed();
		}
	}
	/**
	 * True while D-pad focus has been moved from a drawer handle into the recommendations row;
	 * dispatchKeyEvent then sends arrows and center to watchElseAdapter until up or down clears
	 * it.
	 */
	private boolean isSlideHandleButton;
	@Override
	protected void onCreate(Bundle savedInstanceState)
    {
		// Window fullscreen flags are set from the current orientation before the base class
		// builds the screen.
		setFullScreen(getResources().getConfiguration().orientation);
		super.onCreate(savedInstanceState);
		GAEvents.trackScreenEvent(GAEvents.ScreenEvent.player);
		mAudio = (AudioManager) getSystemService(AUDIO_SERVICE);
		mAudioProgress = (ProgressBarVertical) findViewById(R.id.sound_bar);
		mSoundIcon = (ImageView) findViewById(R.id.icon_sound);
		socialPoster = new FBPoster(this);
		errorHelper = new ErrorHandler(this, true);
		// The launching intent must carry extras, since getExtras() is dereferenced directly here.
		mPlayBackMode = getIntent().getExtras().getInt(EXTRA_MODE);
		mChannel = getIntent().getExtras().getParcelable(EXTRA_CHANNEL);
		buttonRecommendationsHandler = (Button) findViewById(R.id.button_recommendations_handler);
		buttonPlayListHandler = (Button) findViewById(R.id.button_playlist_handler);
		videoPlayerBack = (VideoPlayerBack) findViewById(R.id.video_pleer_back);
		
		slidingDrawer = (SlidingDrawerDouble) findViewById(R.id.sliding_drawer);
		slidingDrawer.setOnDrawerChangedListener(this);
		slidingDrawer.setIsDoubleHandle(true);
		
		horizontalGallery = (HorizontalListView) findViewById(R.id.gallery);

		verticalPlayListGallery = (HorizontalListView) findViewById(R.id.gallery_vertical_playlist);
        
		buttonLikeVideo = (Button) findViewById(R.id.button_like);
		buttonVerticalLikeVideo = (Button) findViewById(R.id.button_vertical_like);
        
		buttonLikeVideo.setOnClickListener(this);
		buttonVerticalLikeVideo.setOnClickListener(this);

		if (BaseUtils.isTablet())
		{
			verticalPlayListGallery2 = (HorizontalListView) findViewById(R.id.gallery_vertical_playlist2);
			verticalPlayListGallery2.setOnItemClickListener(this);
			verticalPlayListGallery2.setOnSizeChangedListener(this);
			// Each adapter starts from the current video, shortContentInfoVideo, which the base
			// class provides.
			playListAdapter2 = new WatchElseAdapter(this, shortContentInfoVideo);
		}

		verticalRecommendationGallery = (HorizontalListView) findViewById(R.id.gallery_vertical_recommendations);
		verticalPlayListGallery.setOnSizeChangedListener(this);
		playListAdapter = new WatchElseAdapter(this, shortContentInfoVideo);
		watchElseAdapter = new WatchElseAdapter(this, shortContentInfoVideo);
		videoPlayerBack.setVolumeChanger(this);
		// Must run after all adapters exist, because it attaches them to the galleries for the
		// current orientation.
		setGalleriesAdapters(getResources().getConfiguration().orientation);
		horizontalGallery.setOnItemClickListener(this);
		verticalPlayListGallery.setOnItemClickListener(this);
		verticalRecommendationGallery.setOnItemClickListener(this);

		// Offline, the recommendations gallery, divider, handle and label are hidden, leaving only
		// the playlist.
		if (!BaseUtils.isNetworkAvailable(this))
		{
			verticalRecommendationGallery.setVisibility(View.INVISIBLE);
			findViewById(R.id.slide_divider).setVisibility(View.GONE);
			findViewById(R.id.button_recommendations_handler).setVisibility(View.GONE);
			findViewById(R.id.label_recommendations).setVisibility(View.INVISIBLE);
		}
		
		findViewById(R.id.button_next).setOnClickListener(this);
		findViewById(R.id.button_previous).setOnClickListener(this);
		findViewById(R.id.button_add_to_channel).setOnClickListener(this);
		mPlayListName = getIntent().getExtras().getString(EXTRA_PLAYLIST_NAME);
		setPlayListName();
		// Starting with a muted music stream shows the muted state at once.
		if (mAudio.getStreamVolume(AudioManager.STREAM_MUSIC) == 0)
			videoPlayerBack.onSoundDisabled();
		mStartTime = System.currentTimeMillis();
		
		mDownloadBtn = (ImageView) findViewById(R.id.button_download);
		mDownloadBtnPort = (ImageView) findViewById(R.id.button_download_vertical);
		
		// Paired with unregisterPrepareListener in onDestroy.
		IviDownloadManager.getInstance().registerPrepareListener(mOnDownloadPreparingListener);
	}
	
	/**
	 * The Messenger wraps a Handler whose callback is this activity, so service messages reach
	 * handleMessage; the current content info is added so the service knows what to play.
	 */
	@Override
	protected void prepareServiceIntent(Intent serviceIntent)
	{
		Messenger messenger = new Messenger(new Handler(this));
		serviceIntent.putExtras(getIntent().getExtras());
		serviceIntent.putExtra("EXTRA_MESSENGER", messenger);
		serviceIntent.putExtra("short_content_info_video_key", getContentInfo());
	}

	@Override
	protected Intent getServiceIntent()
	{
		return new Intent(this, IviMusicService.class);
	}
	

	/**
	 * Portrait attaches the vertical galleries and refreshes them, while landscape only attaches
	 * playListAdapter to the horizontal gallery until a drawer change swaps it.
	 */
	private void setGalleriesAdapters(int orientation)
	{
		if (orientation == Configuration.ORIENTATION_PORTRAIT){
			if (BaseUtils.isTablet())
				verticalPlayListGallery2.setAdapter(playListAdapter2);
			verticalPlayListGallery.setAdapter(playListAdapter);
			verticalRecommendationGallery.setAdapter(watchElseAdapter);
			notifyAllAdapters();
		} else
			horizontalGallery.setAdapter(playListAdapter);
	}

	private void notifyAllAdapters()
	{
		if (BaseUtils.isTablet())
			playListAdapter2.notifyDataSetChanged();
		playListAdapter.notifyDataSetChanged();
		watchElseAdapter.notifyDataSetChanged();

	}

	/**
	 * A null or empty name leaves both the label and the handle text unchanged.
	 */
	private void setPlayListName()
	{
		if (!TextUtils.isEmpty(mPlayListName))
		{
			((TextView) findViewById(R.id.label_playlist)).setText(mPlayListName);
			buttonPlayListHandler.setText(mPlayListName);
		}
	}

	/**
	 * Volume keys return true after changeVolume, so the default key handling does not adjust the
	 * volume a second time.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean result = true;
		switch (keyCode)
		{
			case KeyEvent.KEYCODE_VOLUME_UP:
				changeVolume(true);
				break;
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				changeVolume(false);
				break;
			default:
				result = super.onKeyDown(keyCode, event);
				break;
		}
		return result;
	}



	/**
	 * Adjusts the music stream by one step without sound or vibration, then mirrors it in the
	 * sound bar. For example, volume 7 of maximum 15 gives 0.4667 and progress 46, while 0
	 * switches to the sound-off icon and the disabled state.
	 */
	@Override
	public void changeVolume(boolean increase)
	{
		videoPlayerBack.showSoundBar();
		videoPlayerBack.hideSoundBarDelay();
		mAudio.adjustStreamVolume(AudioManager.STREAM_MUSIC, increase ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER,
				AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);

		float currentVolume = mAudio.getStreamVolume(AudioManager.STREAM_MUSIC);
		float maxVolume = mAudio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

		float progress = currentVolume / maxVolume;
		if (progress == 0)
		{
			mSoundIcon.setImageResource(R.drawable.ic_sound_off);
			videoPlayerBack.onSoundDisabled();
		} else
		{
			mSoundIcon.setImageResource(R.drawable.ic_sound_on);
			videoPlayerBack.onSoundEnabled();
		}
		mAudioProgress.setProgress((int) (progress * 100));
	}

	/**
	 * Branches that return early (offline share, login started, offline add-to-channel) skip
	 * super.onClick, while all others fall through to it.
	 */
	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
			case R.id.button_vertical_like:
			case R.id.button_like:
				handleLikeClick();
				break;
			case R.id.button_share:
				if (!BaseUtils.isNetworkAvailable(this))
				{
					return;
				}

				// A logged-in user gets the actions dialog with share and add-to-channel, and an
				// anonymous user gets the share chooser directly.
				User currentUser = UserController.getInstance().getCurrentUser();
				if (currentUser != null)
				{
					showActionsDialog();
				} else
				{
					performShareIntent();
				}
				break;
			case R.id.button_download:
			case R.id.button_download_vertical:
				initializeDownload();
				break;
			case R.id.button_add_to_channel:
				if (authorizeIfNotAuthorized())
				{
					return;
				}
				if (!BaseUtils.isNetworkAvailable(this))
				{
					return;
				}
				AddToChannelDialog addToChannelDialog = new AddToChannelDialog(this, new MusicInfo[] { shortContentInfoVideo });
				addToChannelDialog.show();
				break;
			// Marks playback to resume, pauses, and opens the VIP fragment in MainActivity.
			case R.id.btn_without_adv:
        	case R.id.btn_without_adv_port:
        		setPlayOnResume(true);
        		getIviMediaPlayer().pause(true);
        		Intent intent = new Intent(this, MainActivity.class);
        		Bundle bundle = new Bundle();
        		bundle.putInt(MainActivity.EXTRA_FRAGMENT, MainActivity.FRAGMENT_VIP);
        		intent.putExtras(bundle);
        		startActivity(intent);
        		break;
            case R.id.button_next:
            	playNext();
            	break;
            case R.id.button_previous:
            	playPrevious();
            	break;
				
		}
		super.onClick(view);
	}
	
    /**
     * Checks run in a fixed order: login, then subscription, then network, then connection type.
     * For example, on mobile data with wifi-only enabled a confirmation dialog appears and only
     * its button starts download(); on Wi-Fi, or with the setting off, download starts at once.
     */
    private void initializeDownload()
    {
    	if(!isAuthorized())
    	{
    		showAuthorizeDialog();
    	}
    	else if(!isSubscriptionActive())
    	{
    		showBuyFvodDialog();
    	}
    	else
		{
			if(!BaseUtils.isNetworkAvailable(IviVideoPlayerActivity.this))
			{
				Toast.makeText(IviVideoPlayerActivity.this, R.string.error_load_data, Toast.LENGTH_SHORT).show();
			}
			else	
				if(BaseUtils.isConnectedWifi(IviVideoPlayerActivity.this))
				{
					download();
				}
				else if(VIPSettings.isViaWifiOnly())
				{
					IviDialogs.showDownloadVia3g(this, new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							download();
						}
					});
				}
				else
				{
					download();
				}
		}
	}

	/**
	 * Items are added after the dialog is constructed but before show(); their order fixes the
	 * meaning of which, so 0 shares and 1 opens add-to-channel with mChannel.
	 */
	private void showActionsDialog()
	{
		ArrayList<IconItem> items = new ArrayList<IconItem>();
		ActionsDialog actionsDialog = new ActionsDialog(this, items);
		items.add(new IconItem(R.drawable.ic_share, getString(R.string.title_actions)));
		items.add(new IconItem(R.drawable.ic_place_to, getString(R.string.dialog_place_to)));
		actionsDialog.setOnClickListener(new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				if (which == DialogInterface.BUTTON_NEGATIVE)
				{
					dialog.dismiss();
				} else if (which == 0)
				{
					dialog.dismiss();
					performShareIntent();
				} else if (which == 1)
				{
					AddToChannelDialog addToChannelDialog = new AddToChannelDialog(IviVideoPlayerActivity.this,
							new MusicInfo[] { shortContentInfoVideo },mChannel
							);
					dialog.dismiss();
					addToChannelDialog.show();

				}
			}
		});
		actionsDialog.show();
	}

	/**
	 * Pauses and marks playback to resume before the chooser covers the player. The subject is the
	 * formatted text with the video title and a devices-page URL, and the body is the share link
	 * built from the content id.
	 */
	private void performShareIntent()
	{
		getIviMediaPlayer().pause(false);
        setPlayOnResume(true);
        BaseContentInfo contentInfo = getContentInfo();
		String url = WallPost.getShareLinkNoWWW(contentInfo.id);
		String text = String.format("\u0421\u043c\u043e\u0442\u0440\u044e \u00ab%s\u00bb \u043d\u0430 videoservice.example \u0447\u0435\u0440\u0435\u0437 Android %s. ",
				contentInfo.title, "http://www.videoservice.example/devices/phones");
		final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(android.content.Intent.EXTRA_SUBJECT, text);
		intent.putExtra(android.content.Intent.EXTRA_TEXT, url);
		startActivity(Intent.createChooser(intent, getString(R.string.share_title)));
	}

    /**
     * Returns true when it has started the login flow, which tells callers to stop.
     */
    private boolean authorizeIfNotAuthorized()
    {
        if (!isAuthorized())
        {
            authorize();
            return true;
        }

        return false;
    }
    
    private void showAuthorizeDialog()
    {
    	IviDialog authorizeDialog = IviDialog.newInstance(getString(R.string.log_in), getString(R.string.need_authorize_before_load));
    	authorizeDialog.setPositiveButton(getString(R.string.do_authorize), new View.OnClickListener()
    	{
			@Override
			public void onClick(View v)
			{
				authorize();
			}
		});
    	authorizeDialog.show(getSupportFragmentManager(), null);
    }
    
    private void showBuyFvodDialog()
    {
    	// Uses mBillingHelper from the base class so the dialog can offer the subscription
    	// purchase.
    	BuyFvodDialog buyFvodDialog = new BuyFvodDialog(this, R.string.message_download_not_available, mBillingHelper, null);
		buyFvodDialog.show();
    }

	private boolean isAuthorized()
    {
        User currentUser = UserController.getInstance().getCurrentUser();
        return currentUser != null;
    }
	
	private boolean isSubscriptionActive()
    {
		FvodController fvodController = FvodController.getInstance();
        return fvodController.isFvodActive();
    }
	
	/**
	 * Marks playback to resume and pauses before opening the login fragment in MainActivity.
	 */
	private void authorize()
    {
        setPlayOnResume(true);
        getIviMediaPlayer().pause(true);

        Intent intent = new Intent(this, MainActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt(MainActivity.EXTRA_FRAGMENT, MainActivity.FRAGMENT_LOGIN);
        intent.putExtras(bundle);
        startActivity(intent);
    }

	/**
	 * Flips the like state optimistically: a liked video sends 0 and gets the plain background, an
	 * unliked one sends 1 and gets the liked background. The count text is refreshed only by
	 * initLikes when PUT_VIDEO_LIKES arrives.
	 */
	private void handleLikeClick()
	{
		if (videoLikes != null && !authorizeIfNotAuthorized())
		{
			if (!BaseUtils.isNetworkAvailable(this))
				return;
			int like = 1;
			if (videoLikes.isLiked())
			{
				like = 0;
				buttonLikeVideo.setBackgroundResource(R.drawable.button_likes);
				buttonVerticalLikeVideo.setBackgroundResource(R.drawable.button_likes);
			} else
			{
				like = 1;
				buttonLikeVideo.setBackgroundResource(R.drawable.button_likes_liked);
				buttonVerticalLikeVideo.setBackgroundResource(R.drawable.button_likes_liked);
			}

			Presenter.getInst().sendModelMessage(Constants.SEND_VIDEO_LIKE, like, 0, shortContentInfoVideo.id);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * On return, for example after buying a subscription, an advertisement that is still playing
	 * is skipped if the subscription is now active.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		AvdController avdController = getAvdController();
		if(avdController != null && avdController.isAdvPlayingNow() && FvodController.getInstance().isFvodActive())
		{
			avdController.skipAvdBlock();
		}
	}
	
	/**
	 * Without a name from the intent, the playlist label falls back to the main genre name. Data
	 * is set on the adapters before setCurrentVideoForAdapters so the current position can be
	 * found in them.
	 */
	@Override
	protected void onInitialize(MusicOutputData data) {
		super.onInitialize(data);
		setPlayListName();
		if (TextUtils.isEmpty(mPlayListName))
		{
			mPlayListName = data.info.getMainGenreName();
			setPlayListName();
		}
		
		mPlaylist = data.playList;
		mWatchElseVideo = data.videoWatchElse;
		initLikes(data.videoLikes);
		buttonRecommendationsHandler.setText(R.string.recommendations);
		watchElseAdapter.setData(mWatchElseVideo);
		// Tablet portrait splits the playlist across two galleries; everywhere else one adapter
		// holds the whole list.
		if (BaseUtils.isTablet() && !Utils.isLand())
		{
			playListAdapter.setFirstHalfOfData(mPlaylist);
			playListAdapter2.setSecondHalfOfData(mPlaylist);
		} else
			playListAdapter.setData(mPlaylist);
		setCurrentVideoForAdapters(shortContentInfoVideo);
		updateDownloadButton();
		autoDownloadIfEnabled();
	}
	
	/**
	 * Downloads only when autosave is on, a user is logged in, the subscription is active, and the
	 * video is neither downloading nor downloaded.
	 */
	private void autoDownloadIfEnabled()
	{
		User currentUser = UserController.getInstance().getCurrentUser();
		boolean isAutoDownload = VIPSettings.isAutosave();
		if (isAutoDownload && currentUser != null && isSubscriptionActive() &&
				!isDownloading(shortContentInfoVideo) && !shortContentInfoVideo.isDownloaded())
		{
			download();
		}
	}
	
	/**
	 * The default local downloads channel is created first so the download request has its
	 * channel.
	 */
	private void download()
	{
		addLocalChannelIfNotExist();
		IviDownloadManager.getInstance().load(Constants.getDefaultDownloadRequestId(), shortContentInfoVideo);
	}

	private void addLocalChannelIfNotExist()
	{
		int requestId = Constants.getDefaultDownloadRequestId();
		String title = getString(R.string.default_downloads_channel_title);
		String image = shortContentInfoVideo.getThumb();
		IviDownloadManager.getInstance().addLocalChannelIfNotExist(requestId, title, image);
	}
	
	/**
	 * A null value keeps the previous likes and buttons unchanged.
	 */
	private void initLikes(Likes likes)
	{
		if (likes != null)
		{
			videoLikes = likes;
			buttonLikeVideo.setText(String.valueOf(videoLikes.likes));
			buttonVerticalLikeVideo.setText(String.valueOf(videoLikes.likes));
			if (likes.isLiked())
			{
				buttonLikeVideo.setBackgroundResource(R.drawable.button_likes_liked);
				buttonVerticalLikeVideo.setBackgroundResource(R.drawable.button_likes_liked);
			} else
			{
				buttonLikeVideo.setBackgroundResource(R.drawable.button_likes);
				buttonVerticalLikeVideo.setBackgroundResource(R.drawable.button_likes);
			}
		}
	}

	/**
	 * Assumes musicArtists has at least one entry, since index 0 is read without a check.
	 */
	@Override
	protected void refreshTitle(MusicInfo contentInfo) {
		if (contentInfo != null) {
			textTitle.setText(contentInfo.title, contentInfo.musicArtists[0].name);
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
	}
	/**
	 * A missing MediaPlayer gives 0 for both dimensions; height is reset before being recomputed
	 * for the orientation.
	 */
	@Override
	protected void restoreState() 
	{
		IviMediaPleer player = getIviMediaPlayer();
		MediaPlayer mediaPlayer = player.getMediaPleer();
        int videoHeight = mediaPlayer == null ? 0 : mediaPlayer.getVideoHeight();
        int videoWidth = mediaPlayer == null ? 0 : mediaPlayer.getVideoWidth();
		int orientation = getResources().getConfiguration().orientation;
		videoPlayerBack.resetPlayerHeight();
		videoPlayerBack.changePlayerHeight(orientation, videoHeight, videoWidth);
		videoPlayerBack.changeViewsRelations(orientation);
	}
	/**
	 * The state callback may arrive off the UI thread, so view work is posted with runOnUiThread,
	 * and the player is resized only on STATE_PREPARED.
	 */
	@Override
	public void onStateChanged(int state) {
		super.onStateChanged(state);
		runOnUiThread(new Runnable()
		{
			
			@Override
			public void run() {
				IviMediaPleer player = getIviMediaPlayer();
				if(player.getState() == IviMediaPleer.STATE_PREPARED)
				{
					MediaPlayer mediaPlayer = player.getMediaPleer();
			        int videoHeight = mediaPlayer == null ? 0 : mediaPlayer.getVideoHeight();
			        int videoWidth = mediaPlayer == null ? 0 : mediaPlayer.getVideoWidth();
					int orientation = getResources().getConfiguration().orientation;
					videoPlayerBack.resetPlayerHeight();
					videoPlayerBack.changePlayerHeight(orientation, videoHeight, videoWidth);
					videoPlayerBack.changeViewsRelations(orientation);
					notifyAllAdapters();
				}
			}
		});
	}
	
	/**
	 * Closes the drawer and reapplies fullscreen before reattaching adapters for the new
	 * orientation.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		closeSlidingDrawer();
		setFullScreen(newConfig.orientation);
		if (BaseUtils.isTablet())
		{
			if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
			{
				playListAdapter.setFirstHalfOfData(mPlaylist);
				playListAdapter2.setSecondHalfOfData(mPlaylist);
			}
			else
				playListAdapter.setData(mPlaylist);
			// With the playlist split, a current position past the first adapter's count belongs
			// to the second gallery. For example, with count 5 and current 7, the second gallery
			// scrolls to 2.
			int currentPosition = playListAdapter.getCurrentPosition();
			if (currentPosition < playListAdapter.getCount())
				scrollToCurrent(verticalPlayListGallery, playListAdapter);
			else
				scrollToCurrent(verticalPlayListGallery2, currentPosition - playListAdapter.getCount());
		}
		setGalleriesAdapters(newConfig.orientation);
		// Video size is read only in states where the MediaPlayer has one; otherwise 0 × 0 is
		// passed.
		int videoHeight = 0, videoWidth = 0;
		IviMediaPleer player = getIviMediaPlayer();
		if (player != null)
		{
			switch (player.getState())
			{
				case IviMediaPleer.STATE_PREPARED:
				case IviMediaPleer.STATE_STARTED:
				case IviMediaPleer.STATE_PAUSED:
				case IviMediaPleer.STATE_COMPLETED:
					videoHeight = player.getMediaPleer().getVideoHeight();
					videoWidth = player.getMediaPleer().getVideoWidth();
					break;
			}
		}
		videoPlayerBack.changePlayerHeight(newConfig.orientation, videoHeight, videoWidth);
	}

	/**
	 * Portrait clears FLAG_FULLSCREEN; any other orientation value sets it.
	 */
	private void setFullScreen(int orientation)
	{
		if (orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			WindowManager.LayoutParams attrs = getWindow().getAttributes();
			attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().setAttributes(attrs);

		} else
		{
			WindowManager.LayoutParams attrs = getWindow().getAttributes();
			attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
			getWindow().setAttributes(attrs);
		}
	}

	/**
	 * Only ACTION_DOWN is handled, and anything not consumed with return true still goes to
	 * super.dispatchKeyEvent, including center presses forwarded to the adapter.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) 
	{    
	    if (event.getAction() == KeyEvent.ACTION_DOWN) 
	    {
	        IviMediaPleer player = getIviMediaPlayer();
	    	switch (event.getKeyCode()) 
	        {
	        case KeyEvent.KEYCODE_DPAD_UP:
	        	if (isSlideHandleButton)
	        	{
	        		watchElseAdapter.removeFocus();
	        		isSlideHandleButton = false;
	        	}
	        	break;
	        case KeyEvent.KEYCODE_DPAD_DOWN:
	        	if (isSlideHandleButton)
        		{
        			watchElseAdapter.removeFocus();
	        		isSlideHandleButton = false;
	        		break;
        		}
	            if (videoPlayerBack.isPanelShow())
	            {
	            	if (slidingDrawer.isOpened())
	            	{
	            		if (buttonRecommendationsHandler.isFocused() || buttonPlayListHandler.isFocused())
	            		{
	            			isSlideHandleButton = true;
	            			watchElseAdapter.setFocus();
	            			return true;
	            		}	
	            	}
	            }
	        	break;
	        case KeyEvent.KEYCODE_DPAD_LEFT:
	        	if (isSlideHandleButton)
	        	{
	        		watchElseAdapter.onDPadLeft();
	        		return true;
	        	}
	        	// With the control panel hidden, left seeks back 300000 ms, clamped to 0; for
	        	// example 120000 becomes -180000 and then 0.
	        	if (!videoPlayerBack.isPanelShow())
				{
					int newPosition = player.getRealCurrentPosition();
					newPosition -= FIVE_MINUTES;
					if (newPosition <= 0){
						newPosition = 0;
					} 
					player.seekToMillisec(newPosition, false);
				} 
	        	break;
	        case KeyEvent.KEYCODE_DPAD_RIGHT:
	        	if (isSlideHandleButton)
	        	{
	        		watchElseAdapter.onDPadRight();
	        		return true;
	        	}
	        	// Right seeks ahead 300000 ms, capped at the duration; for example 3400000 of
	        	// 3600000 gives 3700000, so the seek goes to 3600000.
	        	if (!videoPlayerBack.isPanelShow())
				{
					int realCurrentPosition = player.getRealCurrentPosition();
					int realDuration = player.getRealDuration();
					realCurrentPosition += FIVE_MINUTES;
					if (!(realCurrentPosition >= realDuration)){
						realDuration = realCurrentPosition;
					} 
					player.seekToMillisec(realDuration, false);
					
				} 
	        	break;
	        case KeyEvent.KEYCODE_DPAD_CENTER:
	        case KeyEvent.KEYCODE_ENTER:
	        	if (isSlideHandleButton)
	        	{
	        		watchElseAdapter.onDPadCenter();
	        		break;
	        	}
	        	// With the panel hidden, center only shows the panel; when it is shown and a
	        	// handle has focus, center toggles the drawer.
	        	if (!videoPlayerBack.isPanelShow())
				{
	        		videoPlayerBack.showVideoPanelLongDelay();
	        		return true;
				} else if (buttonPlayListHandler.isFocused() || buttonRecommendationsHandler.isFocused())
	            {
	                slidingDrawer.toggle();
	            }
	        	break;
	        default:
	            break;
	        }
	    }
	    return super.dispatchKeyEvent(event);
	}

	/**
	 * Padding is set again after the background resource is applied, because a background
	 * drawable's padding replaces the view's padding.
	 */
	private void setBackgroundForClosedHandler(Button button)
	{
		button.setTextColor(Color.WHITE);
		button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.arrow_up_white, 0, 0, 0);
		button.setBackgroundResource(R.drawable.button_slider_back);
		setHandlerPadding(button);
	}

	/**
	 * Делает кнопку-ручку для выезжающего меню чёрной, с текстом цвета
	 * выбранного слайдера и красной стрелкой.
	 */
	private void setBackgroundForOpenedHandler(Button button)
	{
		button.setTextColor(getResources().getColor(R.color.slider_selected));
		button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.arrow_up_red, 0, 0, 0);
		button.setBackgroundColor(Color.BLACK);
	}

	private void setHandlerPadding(Button handler)
	{
		int padding = (int) getResources().getDimension(R.dimen.button_slider_padding);
		handler.setPadding(padding, padding, padding, padding);

	}
	/**
	 * Restyles the handle of the drawer that closed, lowers the side buttons and restarts the
	 * panel's hiding timer.
	 */
	@Override
	public void onDrawerClosed(int drawerType) 
	{
		setBackgroundForClosedHandler(drawerType == SlidingDrawerDouble.TYPE_SLIDER_FIRST ? buttonRecommendationsHandler
				 : buttonPlayListHandler);
		videoPlayerBack.pushDownSideButtons();
		videoPlayerBack.activateHidingTimer();
	}

	/**
	 * Switching drawers swaps the landscape gallery between recommendations and playlist and
	 * highlights only the active handle.
	 */
	@Override
	public void onDrawerChanged(int drawerType) 
	{
		if (drawerType == SlidingDrawerDouble.TYPE_SLIDER_FIRST)
        {
			horizontalGallery.setAdapter(watchElseAdapter);
            setBackgroundForOpenedHandler(buttonRecommendationsHandler);
            setBackgroundForClosedHandler(buttonPlayListHandler);
        }else
        {
            horizontalGallery.setAdapter(playListAdapter);
            setBackgroundForOpenedHandler(buttonPlayListHandler);
            setBackgroundForClosedHandler(buttonRecommendationsHandler);
        } 
	}

	/**
	 * Records an analytics event that differs by whether the current item is a video or a series.
	 */
	@Override
	public void onDrawerOpened(int drawerType) 
	{
		videoPlayerBack.pushUpSideButtons(); 
        setBackgroundForOpenedHandler(drawerType == SlidingDrawerDouble.TYPE_SLIDER_FIRST ? buttonRecommendationsHandler :
        	buttonPlayListHandler);
            
        if(shortContentInfoVideo.isVideo)
        	GAHelper.trackVideo(GAHelper.Video.player_recos);
        else
        	GAHelper.trackVideo(GAHelper.Video.player_series);
		
	}

	/**
	 * End of playback advances to the next item on the UI thread.
	 */
	@Override
	public void onFinish() 
	{
		L.e("onFinish");
		Runnable runnable = new Runnable()
		{
			@Override
			public void run()
			{
				playNext();
			}
		};
		runOnUiThread(runnable);
	}
	
	/**
	 * Passes the position and the parsed duration to the social poster; if the duration does not
	 * parse, or the call throws, that tick is skipped silently.
	 */
	@Override
	public void onTick(int currentPos, final int state) 
	{
		if(socialPoster!= null)
		{
			try 
			{
				socialPoster.onTick(currentPos, Integer.parseInt(shortContentInfoVideo.duration), true, "http://www.videoservice.example");
			} catch (Exception e) 
			{
				
			}
		}
		
		
	}

	/**
	 * Passes the caller's EXTRA_CLOSE_WIZARD flag back (default false) and reports the watched
	 * position before finishing.
	 */
	@Override
	public void finish() 
	{
		Intent intent = new Intent();
		intent.putExtra("EXTRA_CLOSE_WIZARD", getIntent().getBooleanExtra("EXTRA_CLOSE_WIZARD", false));
		setResult(RESULT_OK, intent);
		
		IviMediaPleer player = getIviMediaPlayer();
		if(socialPoster != null && player != null)
			socialPoster.updateFbWatch(player.getRealDuration(), player.getRealCurrentPosition());
		super.finish();
	}

	/**
	 * The clicked gallery decides the adapter, and the landscape gallery follows the active
	 * drawer. Recommendations are played with isPlayList true, and playlist items with false.
	 */
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
	{
		MusicInfo elem = null;
		boolean isPlayList = false;
		switch (adapterView.getId())
		{
			case R.id.gallery_vertical_playlist:
				elem = playListAdapter.getItem(position);
				elem.videoForPlayer = elem.video;
				isPlayList = false;
				break;
			case R.id.gallery:
				if (slidingDrawer.getDrawerType() == SlidingDrawerDouble.TYPE_SLIDER_FIRST)
				{
					elem = watchElseAdapter.getItem(position);
					elem.videoForPlayer = elem.video;
					isPlayList = true;
				} else
				{
					elem = playListAdapter.getItem(position);
					elem.videoForPlayer = elem.video;
					isPlayList = false;
				}
				break;
			case R.id.gallery_vertical_playlist2:
				elem = playListAdapter2.getItem(position);
				elem.videoForPlayer = elem.video;
				isPlayList = false;
				break;
			case R.id.gallery_vertical_recommendations:
				elem = watchElseAdapter.getItem(position);
				elem.videoForPlayer = elem.video;
				isPlayList = true;
				break;
		}
		
		// Reference comparison, so clicking the item already playing starts nothing.
		if (elem != shortContentInfoVideo)
			playContent(elem, isPlayList);

	}
	
    @Override
    protected void onDestroy() 
    {
    	// Cleared so a late onTick or finish skips the social poster.
    	socialPoster = null;
    	IviDownloadManager.getInstance().unregisterPrepareListener(mOnDownloadPreparingListener);
    	super.onDestroy();
    }
    
    /**
     * Shared errors are handled first. Cases that break fall to the final return true, while
     * unmatched codes go to the base class.
     */
    @Override
    public boolean handleMessage(Message msg)
    {
        if (ErrorHandler.handleError(this, msg)) return true;

        switch (msg.what)
        {
        	case 1097:
        		errorHelper.onError(1003);
        		return true;
        	case 1105:
        		errorHelper.onError(msg.arg1);
        		return true;
        	case 1106:
        		errorHelper.onError(3002, 0, msg.arg1, (String) msg.obj);
        		return true;
        	case 1107:
        		errorHelper.onError(3001, 0, msg.arg1, (String) msg.obj);
        		return true;
        	case Constants.PUT_VIDEO_LIKES:
        		Likes likes = (Likes) msg.obj;
				if (likes != null)
				{
					initLikes(likes);
				}
				return true;
        	case Constants.CONNECTIVITY_CHANGE_OFF:
				Toast.makeText(this, R.string.error_no_connection, Toast.LENGTH_LONG).show();
        		return super.handleMessage(msg);
            case Constants.ADD_VIDEOS_TO_CHANNEL:
            	int added = msg.arg1;
    			int requestedCount = msg.arg2;

    			Channel selectedChannel = (Channel) msg.obj;
    			// A single requested video that was not added gets an already-added toast naming
    			// the channel; any other result gets the generic added toast.
    			if (requestedCount == 1 && added == 0)
    			{
    				Toast.makeText(this,  getString(R.string.video_already_added, selectedChannel.title), Toast.LENGTH_SHORT).show();
    			} else
    			{
    				Toast.makeText(IviVideoPlayerActivity.this, getString(R.string.toast_video_added_to_channel), Toast.LENGTH_SHORT).show();
    			}
            	break;
            case Constants.PUT_ADDED_CHANNEL_ID:
            	Toast.makeText(IviVideoPlayerActivity.this, getString(R.string.toast_channel_created), Toast.LENGTH_SHORT).show();
            	break;
            case Constants.MOVE_VIDEOS_TO_CHANNEL:
    			playNext();
    			return true;
            case Constants.MSG_PLAY_CONTENT:
    			// arg1 == 1 marks the choice as coming from recommendations, matching
    			// playContent's encoding.
    			onNewContentSelected((MusicInfo) msg.obj, msg.arg1 == 1);
    			return true;
    		// Hides the loader and restores the previous video in the adapters before reporting
    		// the error; returns false rather than true.
    		case 3002:
    			getLoader().setVisibility(View.GONE);
    			if(mBuffLastInfo != null)
    			{
    				shortContentInfoVideo = mBuffLastInfo;
    				setCurrentVideoForAdapters(shortContentInfoVideo);
    			}
    			errorHelper.onError(2001);
    			return false;
    		case 6302:
    			
    			// Stores the latest download statuses so isDownloading reflects them.
    			mDownloadStatuses = (IviDownloadStatus[]) msg.obj;
    			updateDownloadButton();
    			
    			return super.handleMessage(msg);
        	default:
        		return super.handleMessage(msg);
        }
        return true;
    }
    
    /**
     * Sends the request to the service and shows the loader while the next item loads.
     */
    private void playNext()
	{
		mSAC.sendMessage(Constants.MSG_PLAY_NEXT);
		getLoader().setVisibility(View.VISIBLE);
	}
    
    private void playPrevious()
	{
		mSAC.sendMessage(Constants.MSG_PLAY_PREVIOUS);
		getLoader().setVisibility(View.VISIBLE);
	}
	

	/**
	 * Encodes isPlayList as arg1 1 or 0 and sends the item as the message object.
	 */
	private void playContent(MusicInfo info, boolean isPlayList)
	{
		mSAC.sendMessage(Constants.MSG_PLAY_CONTENT, isPlayList ? 1 : 0, 0, info);
		getLoader().setVisibility(View.VISIBLE);
	}

	/**
	 * The second playlist adapter is updated only when it exists, which is on tablets.
	 */
	private void setCurrentVideoForAdapters(MusicInfo info)
	{
		setCurrentVideo(horizontalGallery, watchElseAdapter, info);
		setCurrentVideo(verticalPlayListGallery, playListAdapter, info);
		if (playListAdapter2 != null)
			setCurrentVideo(verticalPlayListGallery2, playListAdapter2, info);

	}

	private void setCurrentVideo(HorizontalListView galleryView, WatchElseAdapter adapter, MusicInfo info)
	{
		adapter.setCurrentVideo(info);
		scrollToCurrent(galleryView, adapter);

	}

	/**
	 * Keeps the current item selected after a gallery is resized.
	 */
	@Override
	public void onSizeChanged(AdapterView adapterView, int w, int h, int oldw, int oldh)
	{
		WatchElseAdapter adapter = (WatchElseAdapter) adapterView.getAdapter();
		scrollToCurrent((HorizontalListView) adapterView, adapter);
	}

	private void scrollToCurrent(HorizontalListView galleryView, WatchElseAdapter adapter)
	{
		galleryView.setSelection(adapter.getCurrentPosition());
	}

	private void scrollToCurrent(HorizontalListView galleryView, int position)
	{
		galleryView.setSelection(position);
	}

	/**
	 * Previous video, kept so a failed switch (message 3002) can restore it.
	 */
	private MusicInfo mBuffLastInfo = null;
	/**
	 * A null item returns false and changes nothing. Otherwise the adapters are updated, the
	 * recommendations are dropped, and the intent extra is replaced, so a later
	 * prepareServiceIntent copies the new video.
	 */
	public boolean onNewContentSelected(MusicInfo newInfo, boolean isPlayList)
	{
		boolean result = false;
		if(newInfo != null)
		{
			result = true;
			setCurrentVideoForAdapters(newInfo);
			if(isPlayList)
				mPlayListName = newInfo.getMusicArtistName();
			mWatchElseVideo = null;
			mBuffLastInfo = shortContentInfoVideo;
			shortContentInfoVideo = newInfo;
			if(getIntent().getExtras() != null)
				getIntent().putExtra("short_content_info_video_key", newInfo);
		}
		return result;
	}
	
	/**
	 * Set from message 6302; stays null until the first status list arrives.
	 */
	private IviDownloadStatus[] mDownloadStatuses;
	
	/**
	 * Both download buttons are disabled while the current video is preparing, downloading or
	 * done.
	 */
	private void updateDownloadButton() 
	{
		boolean isEnabled = !isDownloading(shortContentInfoVideo) && !shortContentInfoVideo.isDownloaded();
		mDownloadBtnPort.setEnabled(isEnabled);
		mDownloadBtn.setEnabled(isEnabled);
	}
	
	/**
	 * Starts from the manager's preparing flag, then lets matching status entries override it,
	 * with the last match winning. For example, preparing true with a matching status that is
	 * neither downloading nor successful yields false.
	 */
	private boolean isDownloading(MusicInfo info)
	{
		boolean result = false;
		if(info != null)
		{
			result = IviDownloadManager.getInstance().isPreparing(info.id);
			if(mDownloadStatuses != null && mDownloadStatuses.length > 0)
			{
				for(IviDownloadStatus status : mDownloadStatuses)
				{
					if(status.contentId == info.id)
					{
						result = status.isDownloading() || status.isSuccessful();
					}
				}
			}
		}
		return result;
	}
	

	/**
	 * Reacts only to events for the current video id; a start also shows a toast.
	 */
	private IviDownloadManager.OnDownloadPreparingListener mOnDownloadPreparingListener = new IviDownloadManager.OnDownloadPreparingListener()
	{
		@Override
		public void onStartPreparing(int downloadingId)
		{
			if (downloadingId == shortContentInfoVideo.id)
			{
				Toast.makeText(IviVideoPlayerActivity.this, R.string.toast_download_started, Toast.LENGTH_SHORT).show();
				updateDownloadButton();
			}
		}

		@Override
		public void onEndPreparing(boolean isSuccess, int downloadingId)
		{
			if (downloadingId == shortContentInfoVideo.id)
			{
				updateDownloadButton();
			}
		}

		@Override
		public void onCancelledPreparing(int downloadingId)
		{
			if (downloadingId == shortContentInfoVideo.id)
			{
				updateDownloadButton();
			}
		}
	};
	
	/**
	 * Closes the drawer; called from onConfigurationChanged before the layout changes orientation.
	 */
	public void closeSlidingDrawer() {
		slidingDrawer.close();

	}
}
