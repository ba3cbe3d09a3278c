package com.drataza.lvmediaplayer;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Surface;

import com.drataza.DeviceCapabilities;
import com.drataza.LVSurfaceView;
import com.drataza.NativeLoader;
import com.drataza.StreamTypes;
import com.drataza.adaptation.DeviceAdaptation;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class LVMediaPlayer extends MediaPlayer {

    private PowerManager.WakeLock wakeLock = null;
    private boolean keepScreenOn;
    private boolean playing;

    /**
     * A value of -1 marks a setting as unset. applyBitrateLimits skips any negative bitrate.
     */
    private int subtitleFormat = -1;
    private int typicalBitrate = -1;
    private int maximumBitrate = -1;
    private int minimumBitrate = -1;

    private int avcFlagId = 1;
    private int decodeFlagId = 2;

    private String uniqueIdentifier = null;
    private String applicationPath = null;
    private String currentAudioTrack = null;

    private int mNativeContext; // accessed by native methods
    private int mListenerContext; // accessed by native methods
    
    private Surface mSurface; // accessed by native methods
    private LVSurfaceView mVideoView;

    private EventHandler eventHandler;
    
    /**
     * These are matched case-insensitively by setSubtitleTrack. Index i pairs with
     * languageCharsets[i], so both arrays must keep the same length and order.
     */
    private final static String[] languageNames = {
		"Default - Unknown", "cs-CZ", "da-DK", "de-AT", "de-BE", "de-CH", "de-DE", "de-LI", "de-LU",
		"el-GR", "en-AU", "en-BE", "en-BW", "en-BZ", "en-CA", "en-GB", "en-HK", "en-IE", "en-IN", "en-JM",
		"en-MH", "en-MT", "en-NA", "en-NZ", "en-PH", "en-PK", "en-SG", "en-TT", "en-US", "en-US2", "en-VI",
		"en-ZA", "en-ZW", "es-ES", "es-US", "fr-BE", "fr-CA", "fr-CH", "fr-FR", "fr-LU", "fr-MC", "it-CH",
		"it-IT", "ja-JP", "ko-KR", "nb-NO", "nl-BE", "nl-NL", "pl-PL", "pt-BR", "pt-PT", "ru-RU", "sv-SE",
		"tr-TR", "zh-CN", "zh-HANS", "zh-HANT", "zh-TW"
	};
	
	// Charset used for each entry of languageNames
	private final static String[] languageCharsets = {
		"UTF-8", "Cp1252", "Cp1252", "Cp1252", "Cp1252", "Cp1252", "Cp1252", "Cp1252", "Cp1252",
		"Cp1252", "Cp1252", "Cp1252", "Cp1252", "Cp1252", "Cp1252", "Cp1252", "Cp1252", "Cp1252", "Cp1252",
		"Cp1252", "Cp1252", "Cp1252", "Cp1252", "Cp1252", "Cp1252", "Cp1252", "Cp1252", "Cp1252", "Cp1252",
		"Cp1252", "Cp1252", "Cp1252", "Cp1252", "Cp1252", "Cp1252", "Cp1252", "Cp1252", "Cp1252", "Cp1252",
		"Cp1252", "Cp1252", "Cp1252", "Cp1252", "MS932", "MS949", "Cp1252", "Cp1252", "Cp1252", "Cp1252",
		"Cp1252", "Cp1252", "Cp1252", "Cp1252", "Cp1252", "gb2312", "gb2312", "big5", "big5"
	};
	
	private static String ccChannelName = "CC_Chan";
	private static String defaultSubtitleCharset = "Cp1252";
    private static String unicodeCharset  = "UTF-16LE";
    private static String utf8Charset     = "UTF-8";
	private static String subtitleCharset = defaultSubtitleCharset;

    /**
     * Interface definition for a callback to be invoked when a
     * media source is ready for playback.
     */
    public interface OnPreparedListener
    {
        /**
         * Called when the media file is ready for playback.
         *
         * @param mp the MediaPlayer that is ready for playback
         */
        void onPrepared(MediaPlayer mp);
    }

    /**
     * Register a callback to be invoked when the media source is ready
     * for playback.
     *
     * @param listener the callback that will be run
     */
    public void setOnPreparedListener(LVMediaPlayer.OnPreparedListener listener)
    {
        onPreparedListener = listener;
    }

    private LVMediaPlayer.OnPreparedListener onPreparedListener;



/**
     * Interface definition for a callback to be invoked when playback of
     * a media source has completed.
     */
    public interface OnCompletionListener
    {
        /**
         * Called when the end of a media source has been reached during playback.
         *
         * @param mp the MediaPlayer that reached the end of the file
         */
        void onCompletion(MediaPlayer mp);
    }

    /**
     * Register a callback to be invoked when the end of a media source
     * has been reached during playback.
     *
     * @param listener the callback that will be run
     */
    public void setOnCompletionListener(LVMediaPlayer.OnCompletionListener listener)
    {
        onCompletionListener = listener;
    }

    private LVMediaPlayer.OnCompletionListener onCompletionListener;



    /**
     * Interface definition of a callback to be invoked indicating buffering
     * status of a media resource being streamed over the network.
     */
    public interface OnBufferingUpdateListener
    {
        /**
         * Called to update status in buffering a media stream.
         *
         * @param mp      the MediaPlayer the update pertains to
         * @param percent the buffering percentage
         */
        void onBufferingUpdate(MediaPlayer mp, int percent);
    }

    /**
     * Register a callback to be invoked when the status of a network
     * stream's buffer has changed.
     *
     * @param listener the callback that will be run.
     */
    public void setOnBufferingUpdateListener(LVMediaPlayer.OnBufferingUpdateListener listener)
    {
        onBufferingUpdateListener = listener;
    }

    private LVMediaPlayer.OnBufferingUpdateListener onBufferingUpdateListener;

    /**
     * Interface definition of a callback to be invoked indicating download
     * status of a media resource or progressive content download.
     */
    public interface OnDownloadUpdateListener
    {
    	/**
         * Called to update download status of a resource or an entire progressive
         * content.
         *
         * @param mp      the MediaPlayer the update pertains to
         * @param percent the download percentage
         */
        void onDownloadUpdate(MediaPlayer mp, int percent);
    }

    /**
     * Register a callback to be invoked when the status of a
     * download has changed.
     *
     * @param listener the callback that will be run.
     */
    public void setOnDownloadUpdateListener(OnDownloadUpdateListener listener)
    {
        onDownloadUpdateListener = listener;
    }

    private OnDownloadUpdateListener onDownloadUpdateListener;

    // --------------------------------------------------------------------------------------------------------

	/** Unknown info */
	public static final int MEDIA_INFO_UNKNOWN = 1;

	/**
     * The video is too complex for the decoder: it can't decode frames fast
     * enough.
     */
    public static final int MEDIA_INFO_VIDEO_TRACK_LAGGING = 700;

    /**
     * The media has been improperly interleaved or not interleaved at all.
     */
    public static final int MEDIA_INFO_BAD_INTERLEAVING = 800;

    /**
     * The media is not seekable (e.g live stream).
     */
    public static final int MEDIA_INFO_NOT_SEEKABLE = 801;

    /**
     * New media metadata is available.
     */
    public static final int MEDIA_INFO_METADATA_UPDATE = 802;

    public static final int MEDIA_INFO_HTTP_STREAMING = 1000;
    public static final int MEDIA_INFO_CURRENT_BITRATE = 1001;
	public static final int MEDIA_INFO_ALTERNATE_CHANGE = 1002;
	public static final int MEDIA_INFO_TIME_SHIFT = 1003;
	public static final int MEDIA_INFO_EVENT_PLAYLIST_START = 1004;
	public static final int MEDIA_INFO_EVENT_PLAYLIST_STOP = 1005;
	public static final int MEDIA_INFO_DURATION_CHANGED = 1006;
	public static final int MEDIA_INFO_NEW_METADATA_ID3 = 1007;

	public static final int MEDIA_INFO_SUBTITLE = 2000;
	public static final int MEDIA_INFO_NEW_SUBTITLE = 2001;
	public static final int MEDIA_INFO_NO_SUBTITLE = 2002;

    public static final int MEDIA_INFO_DRM = 3000;
	public static final int MEDIA_INFO_DRM_NOT_AUTHORIZED = 3001;
	public static final int MEDIA_INFO_DRM_FAIL = 3002;
	public static final int MEDIA_INFO_DRM_SERVER_NOT_REACHABLE = 3003;
	public static final int MEDIA_INFO_DRM_SILENT_ACQUISITION_BEGIN = 3004;
	public static final int MEDIA_INFO_DRM_SILENT_ACQUISITION_END = 3005;
	public static final int MEDIA_INFO_DRM_TRIGGER_LICENSE_BEGIN = 3006;
	public static final int MEDIA_INFO_DRM_TRIGGER_LICENSE_END = 3007;
	
    /**
     * Network information sent while connecting to host.
     */
    public static final int MEDIA_INFO_NETWORK = 4000;
	public static final int MEDIA_INFO_NETWORK_DOWN = 4001;
	public static final int MEDIA_INFO_NETWORK_NO_FILE = 4002;
	public static final int MEDIA_INFO_NETWORK_UP = 4003;

    /**
     * Interface definition of a callback to be invoked to communicate some
     * info and/or warning about the media or its playback.
     */
    public interface OnInfoListener
    {
        /**
         * Called to deliver information about the media resource.
         *
         * @param mp    the MediaPlayer the update pertains to
         * @param what  the actual info event
         * @param extra an extra code
         * @return True if the method handled the info, false if it didn't.
         */
        boolean onInfo(MediaPlayer mp, int what, int extra);
    }

    /**
     * Register a callback to be invoked to communicate some
     * info and/or warning about the media or its playback.
     *
     * @param listener the callback that will be run.
     */
    public void setOnInfoListener(OnInfoListener listener)
    {
    	onInfoListener = listener;
    }

    private OnInfoListener onInfoListener;

    // --------------------------------------------------------------------------------------------------------

    /**
     * Interface definition of a callback to be invoked when a
     * seek operation has completed.
     */
    public interface OnSeekCompleteListener
    {
        /**
         * Called to indicate the completion of a seek operation.
         *
         * @param mp the MediaPlayer that issued the seek operation
         */
        void onSeekComplete(MediaPlayer mp);
    }

    /**
     * Register a callback to be invoked when a seek operation has been
     * completed.
     *
     * @param listener the callback that will be run
     */
    public void setOnSeekCompleteListener(LVMediaPlayer.OnSeekCompleteListener listener)
    {
        onSeekCompleteListener = listener;
    }

    private LVMediaPlayer.OnSeekCompleteListener onSeekCompleteListener;


    /**
     * Interface definition of a callback to be invoked when the
     * video size is first known or updated
     */
    public interface OnVideoSizeChangedListener
    {
        /**
         * Called to indicate the video size
         *
         * @param mp The MediaPlayer associated with this callback
         * @param width The width of the video
         * @param height The height of the video
         */
        void onVideoSizeChanged(MediaPlayer mp, int width, int height);
    }

    /**
     * Register a callback to be invoked when the video size is
     * known or updated.
     *
     * @param listener the callback that will be run
     */
    public void setOnVideoSizeChangedListener(LVMediaPlayer.OnVideoSizeChangedListener listener)
    {
        onVideoSizeChangedListener = listener;
    }

    private LVMediaPlayer.OnVideoSizeChangedListener onVideoSizeChangedListener;


    /** Unspecified media player error. */
    public static final int MEDIA_ERROR_UNKNOWN = 1;

    /** Media server died. */
    public static final int MEDIA_ERROR_SERVER_DIED = 100;
    /** The container is not valid for progressive playback. */
    public static final int MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK = 200;

    /**
     * Interface definition of a callback to be invoked to communicate some
     * error messages about the media or its playback.
     *
     */
    public interface OnErrorListener
    {
        /**
         * Called to indicate an error.
         *
         * @param mp    the MediaPlayer the error pertains to
         * @param what  the type of error that has occurred
         * @param extra an extra error code
         *
         * @return True if the method handled the error, false if it didn't.
         * Returning false, or not having an OnErrorListener at all, will
         * cause the OnCompletionListener to be called.
         */
        boolean onError(MediaPlayer mp, int what, int extra);
    }

    /**
     * Register a callback to be invoked when an error has happened
     * during an asynchronous operation.
     *
     * @param listener the callback that will be run
     */
    public void setOnErrorListener(LVMediaPlayer.OnErrorListener listener)
    {
        onErrorListener = listener;
    }

    private LVMediaPlayer.OnErrorListener onErrorListener;



    /**********************************************
    *DRM Related API
    **********************************************/

/* DRM Info: Return null if failure */

/* DRM Info: Request informations about DRM state */
public DRMInfos getDRMInfos() throws IllegalStateException {
    DRMInfos infos = new DRMInfos(false, false, true, false,
                                  0, 0L, 0, 0, false, null, null, null, null, null);
    Log.v("LVMediaPlayer","getDRMInfos");
    // Native code fills the defaults built above. A false result returns null rather than those
    // defaults.
    if (_getDRMInfos(infos)) {
        return infos;
    } else {
        return null;
    }
}

public String getDRMProvisionningURL() throws UnsupportedEncodingException {
    byte url[];
    String str_url;
    url = _getDRMProvisionningURL();
    // trim() removes leading and trailing characters up to U+0020, including NUL padding. Carriage
    // returns inside the string are removed next.
    str_url = new String(url,"UTF-8").trim();

    // remove carriage returns
    return str_url.replace("\r","");
}

public String getDRMDeregistrationCode() throws UnsupportedOperationException {
    throw new UnsupportedOperationException();
}

public String getDRMLicenseAcquisitionURL() throws UnsupportedEncodingException {
    byte url[];
    String str_url;
    url = _getDRMLicenseAcquisitionURL();
    // This is decoded and cleaned the same way as the provisioning URL: trimmed, then carriage
    // returns removed.
    str_url = new String(url,"UTF-8").trim();

    // remove carriage returns
    return str_url.replace("\r","");
}

public String getDRMRegistrationCode() throws UnsupportedOperationException {
    throw new UnsupportedOperationException();
}

public void setDRMCustomData(String cdata) {
    _setDRMCustomData(cdata);
}

public void setDRMLicenseAcquisitionURL(String la_url)  {
    _setDRMLicenseAcquisitionURL(la_url);
}

public void triggerDRMLicense(java.nio.ShortBuffer qos) {
    _triggerDRMLicense(qos);
}

    /**
     * Default constructor.
     * <p>When done with the MediaPlayer, you should call  {@link #release()},
     * to free the resources.</p>
     */
    public LVMediaPlayer(Context context) throws IllegalStateException{
    	Log.i("LVMediaPlayer","LVMediaplayer constructor");

        // Events posted from native code are dispatched through this handler
        Looper looper;
        // Listeners run on the looper of the constructing thread, or on the main looper when that
        // thread has none.
        if ((looper = Looper.myLooper()) != null) {
            eventHandler = new EventHandler(this, looper);
        } else if ((looper = Looper.getMainLooper()) != null) {
            eventHandler = new EventHandler(this, looper);
        } else {
            eventHandler = null;
        }

        // Native code holds only a weak reference. Once the player is collected,
        // postEventFromNative drops its events.
        native_setup(new WeakReference<LVMediaPlayer>(this));
        _getFlagEnabled(decodeFlagId);
        Set<StreamTypes.StreamType> deviceAllowedStreamTypes = DeviceCapabilities.getAllowedStreamTypes();
		enableHardwareDecoding( deviceAllowedStreamTypes );
		if( ! DeviceCapabilities.supportsMultithreadDecoding() )
		    forceMultithreadDecoding(false);

        // A null context skips the application path, the unique identifier and the device
        // adaptation.
        if ( context != null ) {
            File filesDir = context.getFilesDir();
            if ( filesDir != null ) {
                applicationPath = filesDir.getAbsolutePath();
                _setApplicationPath(applicationPath);
            }
            uniqueIdentifier = getUniqueIdentifier(context);
			setUniqueIdentifier(uniqueIdentifier);
			applyDeviceAdaptation( context, deviceAllowedStreamTypes );
        }
        Log.i("LVMediaPlayer","LVMediaplayer SDK version = " + getSdkVersion());
    }

    private void applyDeviceAdaptation(Context context, Set<StreamTypes.StreamType> streamTypes ) {
		DeviceAdaptation adaptation = new DeviceAdaptation();
		int recommendedMaxBitrate;
		boolean setOnlyAVC = false;
		// AVC-only is requested only when the AVC flag is enabled and AVC is among the allowed
		// hardware stream types.
		if( true == _getFlagEnabled( avcFlagId ) ) {
			if ( streamTypes != null ) {
				for (Iterator<StreamTypes.StreamType> iterator = streamTypes.iterator(); iterator.hasNext();) {
					StreamTypes.StreamType streamType = iterator.next();
					if (StreamTypes.StreamType.TypeVideoAVC == streamType)
						setOnlyAVC = true;
				}
			}
		}
        recommendedMaxBitrate = adaptation.getRecommendedMaxBitrate(context, setOnlyAVC);
        Log.v("LVMediaPlayer", "setDeviceAdaptation:getRecommendedMaxBitrate : " + recommendedMaxBitrate);
        // Only a positive recommendation is applied. It is scaled by 1000, so 1500 becomes a
        // maximum of 1500000 bps.
        if ( recommendedMaxBitrate > 0 ) {
            // maximumBitrate is stored in bps, the unit the public setters take.
            maximumBitrate = recommendedMaxBitrate * 1000;
            applyBitrateLimits();
        }
    }

    private void enableHardwareDecoding( Set<StreamTypes.StreamType> streamSet ) {
		// Each allowed type is converted to its native value before it is enabled.
		for (StreamTypes.StreamType streamType : streamSet ) {
			_allowStreamTypeForHardwareDecoding( StreamTypes.toNativeValue(streamType) );
		}
	}

    private LVMediaPlayer() {
    }

    private void setPlaying(boolean playing) {
        if (null != wakeLock) {
            // The lock is acquired or released only on a change of state. Repeated start() or
            // stop() calls leave it unchanged.
            if (playing && !wakeLock.isHeld()) {
                wakeLock.acquire();
            } else if (!playing && wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
        this.playing = playing;
        updateScreenOn();
    }

    private void applyBitrateLimits() {
        // Tweak typicalBitrate if necessary
        if ((typicalBitrate > maximumBitrate) && (maximumBitrate >= 0) && (typicalBitrate >= 0)) {
            typicalBitrate = maximumBitrate;
            _setHttpStreamingTypicalBitrate(typicalBitrate);
        }
        else if ((typicalBitrate < minimumBitrate) && (minimumBitrate >= 0) && (typicalBitrate >= 0)) {
            typicalBitrate = minimumBitrate;
            _setHttpStreamingTypicalBitrate(typicalBitrate);
        }

        // Apply limits
        if (minimumBitrate >= 0) {
            _setHttpStreamingMinimumBitrate(minimumBitrate);
        }
        if (maximumBitrate >= 0) {
            _setHttpStreamingMaximumBitrate(maximumBitrate);
        }
        if (typicalBitrate >= 0) {
            _setHttpStreamingTypicalBitrate(typicalBitrate);
        }
    }

    /*
     * Keeps the screen on while playing, if requested.
     */
    private void updateScreenOn() {
        if (null != mVideoView && null != mVideoView.getHolder()) {
            // The screen is kept on only while the player is playing and
            // setScreenOnWhilePlaying(true) is in effect.
            mVideoView.getHolder().setKeepScreenOn(keepScreenOn && playing);
        }
    }

    /**
     * Create a LVMediaPlayer by opening a resource.
     * <p>Note that the resource will be looked up in the application's raw
     * resources (res/raw).</p>
     * <p>See {@link #create(Context, Uri, LVSurfaceView)} for more details.</p>
     *
     * @param context the application's context. Please use an application context to
     * avoid leaking activities.
     * @param resid the resource to open, must be a raw resource.
     * @return a LVMediaPlayer pre-prepared for playing or null if the resource
     * could not be opened.
     * @see #create(Context, Uri, LVSurfaceView)
     */
    public static LVMediaPlayer create(Context context, int resid) {
    	Log.i("LVMediaPlayer", "create + ctx + resID");
        LVMediaPlayer mediaplayer = null;
        try {
            AssetFileDescriptor assetIn;
            assetIn = context.getResources().openRawResourceFd(resid);
            if (assetIn == null) {
                return null;
            }

            mediaplayer = new LVMediaPlayer(context);
            mediaplayer.setDataSource(assetIn.getFileDescriptor(),
                                      assetIn.getStartOffset(),
                                      assetIn.getLength());
            // The asset descriptor is closed after the native data source is set and before
            // prepare.
            assetIn.close();
            mediaplayer.prepare();
            return mediaplayer;
	    } catch (IOException ex) {
            Log.d("LVMediaPlayer", "create failed 1:", ex);
            // fall through
        } catch (IllegalArgumentException ex) {
            Log.d("LVMediaPlayer", "create failed 2:", ex);
            // fall through
        } catch (IllegalStateException ex) {
            Log.d("LVMediaPlayer", "create failed 3:", ex);
            // fall through
        }
        catch (SecurityException ex) {
            // On a SecurityException, the first player is released, and the resource is reopened
            // and loaded into a player built without a context. That skips the context-based
            // configuration of the constructor.
            Log.d("LVMediaPlayer", "create failed 4:", ex);
            if (mediaplayer != null) {
                mediaplayer.release();
                mediaplayer = null;
            }
            try {
                AssetFileDescriptor assetIn;
                assetIn = context.getResources().openRawResourceFd(resid);
                if (assetIn == null) {
                    return null;
                }

                mediaplayer = new LVMediaPlayer(null);
                mediaplayer.setDataSource(assetIn.getFileDescriptor(),
                                          assetIn.getStartOffset(),
                                          assetIn.getLength());
                assetIn.close();
                mediaplayer.prepare();
                return mediaplayer;
            } catch (IOException ex2) {
                Log.d("LVMediaPlayer", "create fallback failed 1:", ex2);
                // fall through
            } catch (IllegalArgumentException ex2) {
                Log.d("LVMediaPlayer", "create fallback failed 2:", ex2);
                // fall through
            } catch (IllegalStateException ex2) {
                Log.d("LVMediaPlayer", "create fallback failed 3:", ex2);
                // fall through
            } catch (SecurityException ex2) {
                Log.d("LVMediaPlayer", "create fallback failed 4:", ex2);
                // fall through
            }
        }

        if (mediaplayer != null) {
            mediaplayer.release();
        }
        return null;
    }

    /**
     * Create a LVMediaPlayer by opening a resource.
     * <p>See {@link #create(Context, Uri, LVSurfaceView)} for more details.</p>
     *
     * @param context the application's context. Please use an application context to
     * avoid leaking activities.
     * @param fileURI the resource to open
     * @return a LVMediaPlayer pre-prepared for playing or null if the resource
     * could not be opened.
     * @see #create(Context, Uri, LVSurfaceView)
     */
    public static LVMediaPlayer create(Context context, Uri fileURI) {
    	Log.i("LVMediaPlayer", "create + ctx + uri");
        return create(context, fileURI, (LVSurfaceView)null);
    }

    private static AudioManager audioManager = null;

    /**
     * Create a LVMediaPlayer by opening a resource.
     *
     * <p>It is the caller's responsibility to call start() or stop() and finally
     * release() on the LVMediaPlayer.</p>
     *
     * @param context the application's context. Please use an application context to
     * avoid leaking activities.
     * @param fileURI the resource to open.
     * @param videoView the display view, may be null.
     * @return a LVMediaPlayer pre-prepared for playing or null if the resource
     * could not be opened.
    */
    public static LVMediaPlayer create(Context context, Uri fileURI, LVSurfaceView videoView)
    {
        Log.i("LVMediaPlayer", "create + ctx + uri + surfaceholder");
        // This assigns the static AudioManager used by setVolume for every instance.
        audioManager = (AudioManager)context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);

        LVMediaPlayer mediaplayer = null;
        try {
            mediaplayer = new LVMediaPlayer(context);
            mediaplayer.setDataSource(context, fileURI);
            // The view is attached before prepare.
            if (videoView != null) {
                mediaplayer.setVideoView(videoView);
            }
            mediaplayer.prepare();
            return mediaplayer;
        } catch (IOException ex) {
            Log.d("LVMediaPlayer", "create failed 1:", ex);
            // fall through
        } catch (IllegalArgumentException ex) {
            Log.d("LVMediaPlayer", "create failed 2:", ex);
            // fall through
        } catch (IllegalStateException ex) {
            Log.d("LVMediaPlayer", "create failed 3:", ex);
            // fall through
        }
        catch (SecurityException ex) {
            Log.d("LVMediaPlayer", "create failed 4:", ex);
            if (mediaplayer != null) {
                mediaplayer.release();
                mediaplayer = null;
            }

            try {
                mediaplayer = new LVMediaPlayer(null);

                mediaplayer.setDataSource(context, fileURI);
                if (videoView != null) {
                    mediaplayer.setVideoView(videoView);
                }
                mediaplayer.prepare();
                return mediaplayer;
            } catch (IOException ex2) {
                Log.d("LVMediaPlayer", "create fallback failed 1:", ex2);
                // fall through
            } catch (IllegalArgumentException ex2) {
                Log.d("LVMediaPlayer", "create fallback failed 2:", ex2);
                // fall through
            } catch (IllegalStateException ex2) {
                Log.d("LVMediaPlayer", "create fallback failed 3:", ex2);
                // fall through
            } catch (SecurityException ex2) {
                Log.d("LVMediaPlayer", "create fallback failed 4:", ex2);
                // fall through
            }
        }

        if (mediaplayer != null) {
            mediaplayer.release();
        }
        return null;
    }

    /**
     * @return the VL SDK version
     */
    public static String getSdkVersion() {
	    String version = _getSdkVersion();
	    // A null version is returned as null rather than trimmed.
	    return (version != null) ? version.trim() : version;
    }

    /**
     * @param context the application's context. Please use an application context to
     * avoid leaking activities.
     * @return the Unique Identifier used
     * Priority is:
     * - IMEI if available
     * - android_id on API level 9 and later
     * - MAC address if Wifi is connected and enabled
     * The identifier is prefixed and zero-padded to 28 characters when it fits.
     */
    public static String getUniqueIdentifier(Context context) {
		String uniqueID = null;
		String verimatrixID = "XYZ_SW_ID_";
		boolean wifiActivated = false;
		int verimatrixIDLen = 28; // 28 characters
		
		TelephonyManager mTelephonyMgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		uniqueID = mTelephonyMgr.getDeviceId(); // IMEI
		if( uniqueID != null )
			Log.v("LVMediaPlayer", "uniqueID = "+uniqueID);

		// The priority is: the device ID first, ANDROID_ID on API 9 and later, and then the Wi-Fi
		// MAC address.
		if( uniqueID == null && Build.VERSION.SDK_INT >= 9) {
        	uniqueID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			if( uniqueID != null )
				Log.v("LVMediaPlayer", "uniqueID = "+uniqueID);
		}

		if( uniqueID == null ) {
			ConnectivityManager connManager =  (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connManager != null) {
				NetworkInfo info = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				// The MAC address is used only when Wi-Fi is connected and enabled.
				if(info.getState() == NetworkInfo.State.CONNECTED) {
					wifiActivated = true;
					Log.d("LVMediaPlayer","Wifi connection available");
				}
				else
					Log.d("LVMediaPlayer","Wifi connection unavailable");
			}
			if( wifiActivated) {
				WifiManager mWifiMgr = (WifiManager) context.getSystemService("wifi");
				if( mWifiMgr.isWifiEnabled() ) {
					WifiInfo info = mWifiMgr.getConnectionInfo();
					uniqueID = info.getMacAddress();
					if( uniqueID != null )
						Log.v("LVMediaPlayer", "uniqueID = "+uniqueID);
				} 
				else
					Log.v("LVMediaPlayer", "Wifi connection disabled");
			}
		}

		// The ID is left-padded with zeros between the prefix and the raw ID up to 28 characters.
		// The prefix is 10 characters. A 15-digit IMEI gives 25, so 3 zeros are added. A
		// 17-character MAC string gives 27, so 1 zero is added. At 28 or more the raw ID is
		// returned unprefixed, because the test is strictly less than.
		if( uniqueID != null ) {
			int idLength = verimatrixID.length() + uniqueID.length();
			if( idLength < verimatrixIDLen ) {
				int nb0ToAdd = verimatrixIDLen - idLength;
				for( int i = 0; i < nb0ToAdd; i++ )
					verimatrixID += "0";
				verimatrixID += uniqueID;
				uniqueID = verimatrixID;	
				Log.v("LVMediaPlayer", ""+verimatrixIDLen+" characters uniqueID = "+uniqueID);
			}
			else {
				Log.v("LVMediaPlayer", "Bad unique ID - nb characters >"+verimatrixIDLen);
			}
		}
		
		// This fixed fallback is returned when no source produced an ID.
		if( uniqueID == null) {
			uniqueID = "XYZ_SW_ID_not_set";
			Log.w("LVMediaPlayer", "Cannot generate Unique ID, try turning on Wifi");
		}
		return uniqueID;
	}

    // Called from native code to post an event to the player's handler
    private static void postEventFromNative(Object mediaplayerRef, int what, int arg1, int arg2, Object obj) {
        Log.v("LVMP", "postEventFromNative START");
        // An event for a player that has already been collected is ignored.
        LVMediaPlayer mediaplayer = (LVMediaPlayer) ((WeakReference) mediaplayerRef).get();
        if (mediaplayer == null) {
            Log.v("LVMP", "postEventFromNative, mp = null");
            return;
        }
        if (mediaplayer.eventHandler != null) {
            Log.v("LVMP", "postEventFromNative extract message");
            // The message is queued rather than handled here, so listeners run on the handler's
            // looper thread and not on the native caller's thread.
            Message message = mediaplayer.eventHandler.obtainMessage(what, arg1, arg2, obj);
            mediaplayer.eventHandler.sendMessage(message);
        }
        Log.v("LVMP", "postEventFromNative END");
    }

    public void changeDisplayMode(int mode) {
        _changeDisplayMode(mode);
    }

    public int[] changeDisplayMode(DisplayOptions displayOption, int width, int height) throws UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }

    public void closeSubtitleFile() throws IllegalStateException {
        _closeSubtitleFile();
    }

    @Override
    protected void finalize() {
        Log.v("LVMediaPlayer", "finalize - START");
        native_finalize();
        Log.v("LVMediaPlayer", "finalize - STOP");
        super.finalize();
    }

    public ThreeDFormat get3DStatus() throws UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }

    public LVAudioTrack[] getAudioTracks() {
        LVAudioTrack[] audioTracks = (LVAudioTrack[]) _getAudioTracks();
        if (audioTracks == null) {
            Log.v("LVMediaPlayer", "LVMediaPlayer::getAudioTracks : returned audioTracks is NULL");
        }
        return audioTracks;
    }

    public Bitmap getFrameAt(int timeUS) {
        int width = native_getVideoWidth();
        int height = native_getVideoHeight();
        Bitmap bitmap;
        // When either dimension is not positive, no bitmap is allocated and null is returned.
        if (width > 0 && height > 0) {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            // RGB_565 uses 2 bytes per pixel. For example, 640x360 needs 640 * 360 * 2 = 460800
            // bytes.
            ShortBuffer buffer = ByteBuffer.allocateDirect(width * height * 2).asShortBuffer();
            buffer.position(0);
            native_getFrameAt(buffer, width, height, timeUS);
            // copyPixelsFromBuffer reads from the current position, so the position is rewound
            // after the native fill.
            buffer.position(0);
            bitmap.copyPixelsFromBuffer(buffer);
        } else {
            Log.i("LVMediaPlayer", "getFrameAt: video width and/or height is null");
            bitmap = null;
        }
        return bitmap;
    }

    public int getHttpStreamingAlternateBitrate() {
        return _getHttpStreamingAlternateBitrate();
    }

    public int getHttpStreamingCurrentBitrate() {
        return _getHttpStreamingCurrentBitrate();
    }

    public ByteBuffer getHttpStreamingMetadataId3() throws IllegalStateException {
        int size = _getHttpStreamingMetadataId3Size();
        ByteBuffer buffer;
        // An empty or missing ID3 payload returns null.
        if (size <= 0) {
            buffer = null;
        } else {
            buffer = ByteBuffer.allocateDirect(size);
            if (buffer != null) {
                _getHttpStreamingMetadataId3(buffer, size);
            }
        }
        return buffer;
    }

    public int[] getHttpStreamingTimeShift() {
        int[] timeShift = new int[2];
        timeShift[1] = 0;
        timeShift[0] = 0;
        return timeShift;
    }

    public MediaInfo getMediaInfo() throws UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }

    public LVSubtitle getSubtitle() throws UnsupportedEncodingException {
        LVSubtitle subtitle = new LVSubtitle(" --- TEST new LVSubtitle ---");
        _getSubtitle(subtitle);
        subtitleFormat = subtitle.getFormat();
        // The formats map to charsets as follows: 0 and 1 use the charset chosen by
        // setSubtitleTrack, 2 uses UTF-8, 3 uses UTF-16LE.
        switch (subtitleFormat) {
            case 0:
            case 1:
                // fall back to Cp1252 when the text is not valid UTF-8
                boolean invalidUtf8 = subtitleCharset.equals("UTF-8")
                        && new String(subtitle.getRAWText(), "UTF-8").getBytes().length != subtitle.getRAWText().length;
                if (!invalidUtf8) {
                    subtitle.setText(subtitle.getRAWText(), subtitleCharset);
                } else {
                    subtitle.setText(subtitle.getRAWText(), "Cp1252");
                }
                break;
            case 2:
                subtitle.setText(subtitle.getRAWText(), "UTF-8");
                break;
            case 3:
                subtitle.setText(subtitle.getRAWText(), "UTF-16LE");
                break;
            default:
                subtitle.setText(subtitle.getRAWText(), "unicode");
                break;
        }
        Log.v("LVMediaPlayer", "--- getSubtitle() : str=" + subtitle.getText());
        return subtitle;
    }

    public LVSubtitleTrack[] getSubtitleTracks() {
        return (LVSubtitleTrack[]) _getSubtitleTracks();
    }

    @Override
    public int getVideoHeight() {
        return native_getVideoHeight();
    }

    @Override
    public int getVideoWidth() {
        return native_getVideoWidth();
    }

    public boolean isHttpStreamingAlternateAudioOnly() {
        return _isHttpStreamingAlternateAudioOnly();
    }

    public void openSubtitleFile(String filename) throws IllegalStateException, IOException {
        _openSubtitleFile(filename);
        // Opening a file resets the subtitle format and charset. The first track of type 1 is then
        // selected, which sets the charset from its language. Without such a track the default
        // stays.
        subtitleFormat = -1;
        subtitleCharset = defaultSubtitleCharset;
        LVSubtitleTrack[] subtitleTracks = getSubtitleTracks();
        if (subtitleTracks != null && subtitleTracks.length > 0) {
            for (int i = 0; i < subtitleTracks.length; i++) {
                if (1 == subtitleTracks[i].getSubtitleType()) {
                    setSubtitleTrack(subtitleTracks[i].getName(), 1);
                    return;
                }
            }
        }
    }

    @Override
    public void pause() throws IllegalStateException {
        // The playing state is cleared before the native call, so the wake lock is released first.
        setPlaying(false);
        _pause();
    }

    @Override
    public void release() {
        setPlaying(false);
        updateScreenOn();
        onPreparedListener = null;
        onBufferingUpdateListener = null;
        onDownloadUpdateListener = null;
        onCompletionListener = null;
        onSeekCompleteListener = null;
        onErrorListener = null;
        onInfoListener = null;
        onVideoSizeChangedListener = null;
        mVideoView = null;
        _release();
    }

    @Override
    public void reset() {
        setPlaying(false);
        currentAudioTrack = null;
        // After the native reset, this re-sends what the constructor sent: application path,
        // identifier, hardware stream types and multithread setting. The reset player is then
        // configured like a new one.
        _reset();
        // Native events queued before the reset are dropped so that none reach the listeners
        // afterwards.
        eventHandler.removeCallbacksAndMessages(null);
        if (applicationPath != null) {
            _setApplicationPath(applicationPath);
        }
        if (uniqueIdentifier != null) {
            setUniqueIdentifier(uniqueIdentifier);
        }
        _getFlagEnabled(decodeFlagId);
        enableHardwareDecoding(DeviceCapabilities.getAllowedStreamTypes());
        if (!DeviceCapabilities.supportsMultithreadDecoding()) {
            forceMultithreadDecoding(false);
        }
        // Bitrate limits are re-applied only when a positive maximum exists. A minimum or typical
        // bitrate set alone is kept in the fields but is not re-sent here.
        if (maximumBitrate > 0) {
            applyBitrateLimits();
        }
    }

    public void set3DDepth(int depth) throws UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }

    public void set3DFormat(ThreeDFormat format) throws UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }

    public int setAudioTrack(String trackName) {
        int errorCode = -1;
        Log.v("LVMediaPlayer", "LVMediaPlayer::setAudioTrack START, trackName = " + trackName);
        // A null name or the already current track returns -1 without calling native code.
        if (trackName != null && !trackName.equals(currentAudioTrack)) {
            errorCode = _setAudioTrack(trackName);
            // The current track is remembered only on success (0). reset() clears it.
            if (errorCode == 0) {
                currentAudioTrack = trackName;
                Log.v("LVMediaPlayer", "LVMediaPlayer::setAudioTrack mCurrentAudioTrack=" + currentAudioTrack);
            }
        }
        Log.v("LVMediaPlayer", "LVMediaPlayer::setAudioTrack END, errorCode=" + errorCode);
        return errorCode;
    }

    public void setCookie(String cookie) {
        _setCookie(cookie);
    }

    @Override
    public void setDataSource(Context context, Uri uri) throws IOException, IllegalArgumentException, SecurityException,
            IllegalStateException {
        setDataSource(context, uri, null);
    }

    @Override
    public void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException,
            IllegalArgumentException, SecurityException, IllegalStateException {
        String scheme = uri.getScheme();
        // A URI with no scheme or with the "file" scheme is passed on as a plain path.
        if (scheme == null || scheme.equals("file")) {
            setDataSource(uri.getPath());
            return;
        }

        // Every scheme except exactly "http" is first opened through the ContentResolver, so
        // "https" takes this path too.
        if (!scheme.equals("http")) {
            AssetFileDescriptor fd = null;
            try {
                fd = context.getContentResolver().openAssetFileDescriptor(uri, "r");
                if (fd == null) {
                    return;
                }
                // A negative declared length means the length is unknown, so the whole descriptor
                // is handed over.
                if (fd.getDeclaredLength() < 0) {
                    setDataSource(fd.getFileDescriptor());
                } else {
                    setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getDeclaredLength());
                }
                return;
            } catch (SecurityException ex) {
                ex.printStackTrace();
            } catch (IOException ex) {
                ex.printStackTrace();
            } finally {
                // The descriptor is closed on every path out of the try, including the successful
                // return.
                if (fd != null) {
                    fd.close();
                }
            }
        }

        // This is reached when opening through the ContentResolver threw, or when the scheme is
        // "http". The URI string, with the headers when there are any, is handed to native code.
        Log.d("LVMediaPlayer", "Couldn't open file on client side, trying server side");
        if (headers != null) {
            setDataSource_2(uri.toString(), headers);
        } else {
            setDataSource(uri.toString());
        }
    }

    @Override
    public void setDataSource(FileDescriptor fd) throws IOException, IllegalArgumentException,
            IllegalStateException {
        setDataSource(fd, 0L, 576460752303423487L);
    }

    public void setHttpAuthentication(String user, String password) {
        _setHttpAuthentication(user, password);
    }

    public void setHttpCustomHeader(String header) {
        _setHttpCustomHeader(header);
    }

    public void setHttpStreamingMaximumBitrate(int bps) {
        // The value is stored and the whole limit set is re-applied, so the typical bitrate is
        // re-clamped against the new maximum.
        maximumBitrate = bps;
        applyBitrateLimits();
    }

    public void setHttpStreamingMinimumBitrate(int bps) {
        minimumBitrate = bps;
        applyBitrateLimits();
    }

    public void setHttpStreamingTypicalBitrate(int bps) {
        typicalBitrate = bps;
        applyBitrateLimits();
    }

    protected void setNetworkEmulator(int profile) {
        _setNetworkEmulator(profile);
    }

    public void setPlaybackSpeed(String speed) {
        Log.d("LVMediaPlayer", "setPlaybackSpeed: " + speed);
        native_setPlaybackSpeed(speed);
    }

    public void setProxyPort(int proxyPort) {
        _setProxyPort(proxyPort);
    }

    public void setProxyType(int proxyType) {
        _setProxyType(proxyType);
    }

    public void setProxyUrl(String proxyUrl) {
        _setProxyUrl(proxyUrl);
    }

    public void setSSLCACert(String caCert, int format) {
        _setSSLCACert(caCert, format);
    }

    public void setSSLClientCert(String clientCert, int certFormat, String clientKey, int keyFormat) {
        _setSSLClientCert(clientCert, certFormat, clientKey, keyFormat);
    }

    @Override
    public void setScreenOnWhilePlaying(boolean screenOn) {
        // The screen state is refreshed only when the flag actually changes.
        if (keepScreenOn != screenOn) {
            keepScreenOn = screenOn;
            updateScreenOn();
        }
    }

    public int setSubtitleTrack(String language, int subType) {
        int result = _setSubtitleTrack(language, subType);
        // The charset changes only when the native call succeeds (0). Type 1 looks the language up
        // in languageNames, type 2 uses UTF-16LE, type 3 uses UTF-8, and any other type uses the
        // default.
        if (result == 0) {
            if (subType == 1) {
                // pick the charset matching the track language
                subtitleCharset = defaultSubtitleCharset;
                if (language != null) {
                    for (int i = 0; i < languageNames.length; i++) {
                        // The match is case-insensitive. An unknown or null language keeps Cp1252.
                        if (languageNames[i].toLowerCase().equals(language.toLowerCase())) {
                            subtitleCharset = languageCharsets[i];
                            break;
                        }
                    }
                }
            } else if (subType == 2) {
                subtitleCharset = unicodeCharset;
            } else if (subType == 3) {
                subtitleCharset = utf8Charset;
            } else {
                subtitleCharset = defaultSubtitleCharset;
            }
        }
        return result;
    }

    public void setSubtitleVisibility(boolean visible) throws IllegalStateException {
        _setSubtitleVisibility(visible);
    }

    public void setUniqueIdentifier(String uniqueIdentifier) {
        _setVerimatrixUniqueIdentifier(uniqueIdentifier);
    }

    public void setUserAgent(String userAgent) {
        _setUserAgent(userAgent);
    }

    public void setVerimatrixBootAddress(String bootAddress) {
        _setVerimatrixBootAddress(bootAddress);
    }

    public void setVerimatrixCompanyName(String companyName) {
        _setVerimatrixCompanyName(companyName);
    }

    public void setVideoExperienceConfig(int mode, int level) throws UnsupportedOperationException {
        if (mode != VIDEO_EXPERIENCE_OFF && mode != VIDEO_EXPERIENCE_HD && mode != VIDEO_EXPERIENCE_SIDE_BY_SIDE
                || level < 0 || level > 100) {
            Log.e("LVMediaPlayer", "setVideoExperienceConfig - Invalid parameter");
        } else {
            // mode in the upper bits, level in the low byte
            _setVideoExperienceConfig(mode << 8 | level);
        }
    }

    public void setVideoView(LVSurfaceView videoView) {
        Log.v("LVMediaPlayer", "setVideoView - videoView: " + videoView);
        mVideoView = videoView;
        if (mVideoView != null) {
            // mSurface is read by native code in _setVideoSurface, so it must be assigned before
            // that call. A null view clears the surface.
            mSurface = mVideoView.getHolder().getSurface();
        } else {
            mSurface = null;
        }
        _setVideoSurface();
        updateScreenOn();
    }

    @Override
    public void setVolume(float leftVolume, float rightVolume) {
        if (audioManager != null) {
            // The mean of the two 0..1 values scales the music stream's maximum index. For example,
            // 0.5f and 0.5f give half of that maximum. The result is applied to the music stream of
            // the static AudioManager, which only create(Context, Uri, LVSurfaceView) assigns.
            // Until that factory has run once in the process, this method does nothing.
            int volume = (int) ((leftVolume + rightVolume) / 2 * audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, AudioManager.FLAG_PLAY_SOUND);
        }
    }

    @Override
    public void setWakeMode(Context context, int mode) {
        boolean washeld = false;
        if (wakeLock != null) {
            if (wakeLock.isHeld()) {
                washeld = true;
                wakeLock.release();
            }
            wakeLock = null;
        }
        wakeLock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE))
                .newWakeLock(PowerManager.ON_AFTER_RELEASE | mode, LVMediaPlayer.class.getName());
        // Without reference counting, the single release in setPlaying(false) frees the lock
        // however many times start() acquired it.
        wakeLock.setReferenceCounted(false);
        // A lock that was held before the mode change is re-acquired, so playback that is in
        // progress keeps its wake state.
        if (washeld) {
            wakeLock.acquire();
        }
    }

    @Override
    public void start() throws IllegalStateException {
        Log.i("LVMediaPlayer", "start");
        // The playing state is set before the native start.
        setPlaying(true);
        _start();
    }

    public void startAt(double time) throws IllegalStateException {
        Log.i("LVMediaPlayer", "startAt");
        setPlaying(true);
        _startAt(time);
    }

    @Override
    public void stop() throws IllegalStateException {
        setPlaying(false);
        _stop();
    }

    /*
     * ***********************************
     * ******** NATIVE METHODS ***********
     * ***********************************
     */

    // setup and managment of native mediaplayer object
    private final native void native_setup(Object weak_this) throws IllegalStateException;
    private final native void native_finalize();
    public native void forceMultithreadDecoding(boolean isForcing);

    // encoded native data source (playback)
    private final native void native_setPlaybackSpeed(String speed);
    @Override
    public native void setDataSource(String fileURI) throws IOException, IllegalArgumentException, IllegalStateException;
    private native void setDataSource_2(String fileURI, Map headers) throws IOException, IllegalArgumentException, IllegalStateException;
    @Override
    public native void setDataSource(FileDescriptor fd, long offset, long length) throws IOException, IllegalArgumentException, IllegalStateException;

    // video surface
    private native void _setVideoSurface();
    private native void _changeDisplayMode(int mode);
    private native int _setAudioTrack(String language) throws IllegalStateException, UnsupportedOperationException;
    private native Object[] _getAudioTracks() throws IllegalStateException;
    private native int native_getVideoWidth();
    private native int native_getVideoHeight();

    // playback and display control
    public native int decodeFrame(int decodingMode) throws IllegalStateException;
    @Override
    public native int getDuration();
    @Override
    public native int getCurrentPosition();
    private native void native_getFrameAt(Buffer bufferFrame, int width, int height, int timeUS) throws IllegalStateException;
    private native void _start() throws IllegalStateException;
    private native void _stop() throws IllegalStateException;
    private native void _pause() throws IllegalStateException;
    private native void _release();
    private native void _reset();
    @Override
    public native void prepare() throws IOException, IllegalStateException;
    @Override
    public native void prepareAsync() throws IllegalStateException;
    @Override
    public native void setAudioStreamType(int streamType);
    @Override
    public native void setLooping(boolean looping);
    @Override
    public native boolean isLooping();

    // DRM functions
    private native boolean _getDRMInfos(Object drmInfos);
    private native byte[] _getDRMLicenseAcquisitionURL() throws IllegalStateException;
    private native byte[] _getDRMProvisionningURL() throws IllegalStateException;

    private native void _triggerDRMLicense(Buffer qos) throws IllegalStateException;
    private native void _setDRMCustomData(String cdata) throws IllegalStateException;
    private native void _setDRMLicenseAcquisitionURL(String la_url) throws IllegalStateException;

    // live streaming functions
    private native void _startAt(double time) throws IllegalStateException;
    private native int[] _getHttpStreamingTimeShift();

	private native int _getHttpStreamingCurrentBitrate();
	private native int _getHttpStreamingAlternateBitrate();
	private native boolean _isHttpStreamingAlternateAudioOnly();
	public native void setHttpStreamingEventPlaylistEnabled(boolean isEnabled) throws IllegalStateException;
	public native void setHttpStreamingMetadataId3Enabled(boolean isEnabled) throws IllegalStateException;
	private native int _getHttpStreamingMetadataId3Size() throws IllegalStateException;
	private native void _getHttpStreamingMetadataId3(Buffer bufferMetadata, int capacity) throws IllegalStateException;

	private native void _setSSLCACert(String ca_cert, int format) throws IllegalStateException;
	private native void _setSSLClientCert(String client_cert, int cert_format, String client_key, int key_format) throws IllegalStateException;

	// http settings
    private native void _setHttpAuthentication(String user, String password) throws IllegalStateException;
	private native void _setHttpCustomHeader(String headerName) throws IllegalStateException;
	private native void _setHttpStreamingMaximumBitrate(int bps);
	private native void _setHttpStreamingMinimumBitrate(int bps);
	private native void _setHttpStreamingTypicalBitrate(int bps);
    private native void _setUserAgent(String userAgent);
    private native void _setCookie(String cookie);

	//verimatrix functions
    private native void _setVerimatrixCompanyName(String companyName) throws IllegalStateException;
    private native void _setVerimatrixUniqueIdentifier(String uniqueIdentifier) throws IllegalStateException;
    private native void _setVerimatrixBootAddress(String bootAddress) throws IllegalStateException;
    private native void _setApplicationPath(String applicationPath) throws IllegalStateException;

    // subtitle
    private native void _openSubtitleFile(String filename) throws IOException, IllegalStateException;
    private native void _closeSubtitleFile() throws IllegalStateException;
    private native boolean _getSubtitle(Object mSubtitle) throws IllegalStateException;
    private native int _setSubtitleTrack(String language, int subType) throws IllegalStateException, UnsupportedOperationException;
    private native Object[] _getSubtitleTracks() throws IllegalStateException, UnsupportedOperationException;
    private native void _setSubtitleVisibility(boolean visible) throws IllegalStateException;

    // flag and debug functions
    private native boolean _getFlagEnabled(int flagId);
    private native void _setVideoExperienceConfig(int config) throws UnsupportedOperationException;
    private native void _setNetworkEmulator(int profile);
    private native void _setProxyUrl(String proxyUrl);
    private native void _setProxyType(int proxyType);
    private native void _setProxyPort(int proxyPort);

    /**
     * @return the VL SDK version
     */
    private static native String _getSdkVersion();

	// allows a stream type to be decoded by hardware
	private native boolean _allowStreamTypeForHardwareDecoding(int streamType);

    @Override
    public native boolean isPlaying();
    @Override
    public native void seekTo(int msec) throws IllegalStateException;

    private static final native void native_init();

    private static boolean nativeLoaded = false;

    static {
		nativeLoaded = NativeLoader.loadLibraries();
        // native_init runs only when the native libraries loaded.
        if( true == nativeLoaded ) {
    	    native_init();
    	}
    }

	public final static int   CERTIFICATE_TYPE_PEM = 0;
	public final static int   CERTIFICATE_TYPE_DER = 1;
	public final static int   CERTIFICATE_TYPE_ENG = 2;

    /** Display modes for {@link #changeDisplayMode(int)} */
    public static final int DISPLAY_MODE_FIT = 0;
    public static final int DISPLAY_MODE_STRETCH = 1;
    public static final int DISPLAY_MODE_CROP = 2;

    /**
     * Video experience configuration, see setVideoExperienceConfig.
     */
    public final static int VIDEO_EXPERIENCE_OFF = 0;
    public final static int VIDEO_EXPERIENCE_HD = 1;
    public final static int VIDEO_EXPERIENCE_SIDE_BY_SIDE = 2;

    public enum DisplayOptions {
    }

    public enum ThreeDFormat {
    }

    public enum MediaInfo {
    }

    /*
     * Dispatches events posted from native code to the registered listeners.
     */
    private final class EventHandler extends Handler {
        private LVMediaPlayer mediaPlayer;

        public EventHandler(LVMediaPlayer mediaPlayer, Looper looper) {
            super(looper);
            this.mediaPlayer = mediaPlayer;
        }

        @Override
        public final void handleMessage(Message message) {
            Log.v("LVMediaPlayer", "EventHandler.handleMessage " + message.what);
            // Events that arrive once the native context is zero are dropped, so listeners never
            // run for a released player.
            if (mediaPlayer.mNativeContext == 0) {
                Log.w("LVMediaPlayer", "MediaPlayer went away with unhandled events");
                return;
            }
            switch (message.what) {
                case 0:
                    break;
                case 1: // prepared
                    if (onPreparedListener != null) {
                        onPreparedListener.onPrepared(mediaPlayer);
                    }
                    break;
                case 2: // playback complete
                    // Playing is cleared before the listener runs, so a start() inside onCompletion
                    // keeps it set.
                    setPlaying(false);
                    if (onCompletionListener != null) {
                        onCompletionListener.onCompletion(mediaPlayer);
                    }
                    break;
                case 3: // buffering update
                    if (onBufferingUpdateListener != null) {
                        onBufferingUpdateListener.onBufferingUpdate(mediaPlayer, message.arg1);
                    }
                    break;
                case 4: // seek complete
                    if (onSeekCompleteListener != null) {
                        onSeekCompleteListener.onSeekComplete(mediaPlayer);
                    }
                    break;
                case 5: // video size changed
                    if (onVideoSizeChangedListener != null) {
                        onVideoSizeChangedListener.onVideoSizeChanged(mediaPlayer, message.arg1, message.arg2);
                    }
                    break;
                case 6: // download update
                    if (onDownloadUpdateListener != null) {
                        onDownloadUpdateListener.onDownloadUpdate(mediaPlayer, message.arg1);
                    }
                    break;
                case 100: { // error
                    Log.e("LVMediaPlayer", "Error (" + message.arg1 + "," + message.arg2 + ")");
                    // Completion and error both clear the playing state, which releases the wake
                    // lock and lets the screen turn off, before the listeners run; a start() in
                    // them sets it again.
                    setPlaying(false);
                    // If the error listener is absent or returns false, the completion listener is
                    // called, as the OnErrorListener contract above states.
                    boolean errorHandled = onErrorListener != null
                            ? onErrorListener.onError(mediaPlayer, message.arg1, message.arg2) : false;
                    if (onCompletionListener != null && !errorHandled) {
                        onCompletionListener.onCompletion(mediaPlayer);
                    }
                    break;
                }
                case 200: // info
                    if (onInfoListener != null) {
                        onInfoListener.onInfo(mediaPlayer, message.arg1, message.arg2);
                    }
                    break;
                default:
                    Log.e("LVMediaPlayer", "Unknown message type " + message.what);
                    break;
            }
        }
    }
}
