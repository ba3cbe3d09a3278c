/*
 * Application subclass that configures the app at start-up. It copies this app's generated
 * resource ids into the static tables of the framework and video player modules, then sets
 * constants, logging and analytics flags, and starts statistics. Only after all of that does it
 * run the superclass setup. getInterfaces supplies the model layers for the Presenter-based core,
 * each initialised with this application before it is returned.
 */
package ru.valvonex.music.app;

import com.hippoapp.asyncmvp.core.AsyncApplication;
import com.hippoapp.asyncmvp.core.Presenter;
import com.yandex.metrica.Counter;

import java.util.ArrayList;
import java.util.List;

import ru.valvonex.client.media.base.VideoPlayerResources;
import ru.valvonex.framework.BaseBuildConfiguration;
import ru.valvonex.framework.FrameworkResources;
import ru.valvonex.framework.model.GAHelper;
import ru.valvonex.framework.model.StatisticLayer;
import ru.valvonex.framework.utils.AmazonUtils;
import ru.valvonex.framework.utils.BaseConstants;
import ru.valvonex.framework.utils.L;
import ru.valvonex.music.R;
import ru.valvonex.music.media.VideoLayer;
import ru.valvonex.music.model.GAEvents;
import ru.valvonex.music.model.layer.RemoteLayer;
import ru.valvonex.music.utils.Constants;

public class IviApplication extends AsyncApplication {
	@Override
	public void onCreate() {
		// Resource tables and constants are filled first, so everything later in onCreate can use
		// them.
		initResources();
		initConstants();
		copyVideoResources();

		BaseConstants.APP_INFO = new Constants();
		// settings must run before initStatistics, because initStatistics reads the
		// isAmazonEnabled flag that settings sets to false.
		IviApplication.settings();
		initStatistics();
		GAHelper.trackApplicationStart();
		// The superclass setup runs last, after every static table and flag above is in place.
		super.onCreate();
	}
	
	private static void settings() {
		
		/*
		 * Логи
		 */
		
		GAEvents.enableGAEvents = true;
		// All logging outputs are switched off, while analytics events stay enabled.
		L.isLoging = false;
		L.isLogingFile = false;
		L.isToastLogging = false;
		L.isLogingSpec = false;
		L.MIN_PRIORITY = 0;

		//выставить true, если нужно использовать систему статистики amazon и соответствующие библиотеки
		BaseBuildConfiguration.isAmazonEnabled = false;
	}

	private void initStatistics() {
		// The metrics counter always starts; the second backend starts only when isAmazonEnabled
		// is true, and settings leaves it false.
		Counter.initialize(this);
		
		if (BaseBuildConfiguration.isAmazonEnabled) {
			// Initialize Amazon Mobile Analytics
			AmazonUtils.createAmazon(getApplicationContext());
		}

	}
	

	/**
	 * Кастомные ресурсы
	 */
	public static void initResources() {
		// Public and static, so it can run without an application instance; it points each
		// FrameworkResources.R field at this app's own resource.
		FrameworkResources.R.styleable.SlidingMenu = R.styleable.SlidingMenu;
		// These attribute indices are literals, not values from R, so they must match the
		// attribute order in the app's SlidingMenu styleable.
		FrameworkResources.R.styleable.SlidingMenu_shadowDrawable = 7;
		FrameworkResources.R.styleable.SlidingMenu_shadowWidth = 8;
		FrameworkResources.R.styleable.SlidingMenu_selectorDrawable = 12;
		FrameworkResources.R.styleable.SlidingMenu_aboveTouchMode = 5;
		FrameworkResources.R.styleable.SlidingMenu_viewAbove = 0;
		FrameworkResources.R.styleable.SlidingMenu_viewBehind = 1;
		FrameworkResources.R.styleable.SlidingMenu_behindScrollScale = 4;
		FrameworkResources.R.styleable.SlidingMenu_behindWidth = 3;
		FrameworkResources.R.styleable.SlidingMenu_behindOffset = 2;
		FrameworkResources.R.styleable.SlidingMenu_behindTouchMode = 6;
		FrameworkResources.R.styleable.HorizontalListView = R.styleable.HorizontalListView;
		// Literal indices again, which must match the attribute order in the app's
		// HorizontalListView styleable.
		FrameworkResources.R.styleable.HorizontalListView_android_choiceMode = 37;
		FrameworkResources.R.styleable.HorizontalListView_android_drawSelectorOnTop = 36;
		FrameworkResources.R.styleable.HorizontalListView_android_orientation = 8;
		FrameworkResources.R.styleable.HorizontalListView_android_listSelector = 35;

		FrameworkResources.R.drawable.title = R.drawable.title;
		FrameworkResources.R.drawable.shadow_left = R.drawable.shadow_left;
		FrameworkResources.R.drawable.shadow_right = R.drawable.shadow_right;
		FrameworkResources.R.string.is_tablet = R.string.is_tablet;
		FrameworkResources.R.string.error_1001 = R.string.error_1001;
		FrameworkResources.R.string.error_1002 = R.string.error_1002;
		FrameworkResources.R.string.error_1003 = R.string.error_1003;
		FrameworkResources.R.string.error_1005_1 = R.string.error_1005_1;
		FrameworkResources.R.string.error_1005_2 = R.string.error_1005_2;
		FrameworkResources.R.string.error_2001 = R.string.error_2001;
		FrameworkResources.R.string.error_2002 = R.string.error_2002;
		FrameworkResources.R.string.error_2004 = R.string.error_2004;
		FrameworkResources.R.string.error_2005 = R.string.error_2005;
		FrameworkResources.R.string.error_default = R.string.error_default;
		// Some targets take a resource with a different name, like this one and loader_image
		// below, so a rename needs both sides edited.
		FrameworkResources.R.string.error_connection = R.string.error_no_connection;
		FrameworkResources.R.layout.search_screen = R.layout.search_screen;
		FrameworkResources.R.layout.loader_image = R.layout.loader;
		FrameworkResources.R.dimen.progress_loader_size = R.dimen.progress_loader_size;
		FrameworkResources.R.style.AppThemeDialogLight = R.style.AppThemeDialogLight;
		FrameworkResources.R.style.AppThemeDialogDark = R.style.AppThemeDialogDark;
	}

	/**
	 * Stores the social app ids and the tablet and phone platform strings in BaseConstants.
	 */
	private void initConstants() {
		BaseConstants.FACEBOOK_APP_ID = "YOUR_FACEBOOK_APP_ID";
		BaseConstants.VKONTAKTE_APP_ID = "YOUR_VKONTAKTE_APP_ID";
		BaseConstants.TNS_TAB_PLATFORM = "ivi_android-music-tab";
		BaseConstants.TNS_PHONE_PLATFORM = "ivi_android-music-phone";

	}

	/**
	 * Копируем в плеер его ресурсы из приложения
	 */
	private static void copyVideoResources() {
		// Same pattern for the video player's static table. Several names differ between the two
		// sides: shq_quality takes hq_quality, pleer_share takes button_share and first_screen
		// takes splash_screen.
		VideoPlayerResources.R.layout.time_popup = R.layout.time_popup;
		VideoPlayerResources.R.string.avd_bottom_text = R.string.avd_bottom_text;
		VideoPlayerResources.R.string.avd_bottom_text_one = R.string.avd_bottom_text_one;
		VideoPlayerResources.R.string.yes = R.string.yes;
		VideoPlayerResources.R.string.session_die = R.string.session_die;
		VideoPlayerResources.R.string.select_quality = R.string.select_quality;
		VideoPlayerResources.R.string.no = R.string.no;
		VideoPlayerResources.R.string.go_to_avd_owner_q = R.string.go_to_avd_owner_q;
		VideoPlayerResources.R.string.hd_1080_quality = R.string.hd_1080_quality;
		VideoPlayerResources.R.string.hd_720_quality = R.string.hd_720_quality;
		VideoPlayerResources.R.string.hi_quality = R.string.hi_quality;
		VideoPlayerResources.R.string.shq_quality = R.string.hq_quality;
		VideoPlayerResources.R.string.mid_quality = R.string.mid_quality;
		VideoPlayerResources.R.string.low_quality = R.string.low_quality;
		VideoPlayerResources.R.drawable.button_pause = R.drawable.button_pause;
		VideoPlayerResources.R.drawable.button_play = R.drawable.button_play;
		VideoPlayerResources.R.string.content_not_supported = R.string.content_not_supported;
		VideoPlayerResources.R.string.error = R.string.error;
		VideoPlayerResources.R.string.error_ok = R.string.error_ok;
		VideoPlayerResources.R.drawable.splash = R.drawable.splash;
		VideoPlayerResources.R.id.pleer_share = R.id.button_share;
		VideoPlayerResources.R.id.bottom_avd_text = R.id.bottom_avd_text;
		VideoPlayerResources.R.id.button_play_pause = R.id.button_play_pause;
		VideoPlayerResources.R.id.first_screen = R.id.splash_screen;
		VideoPlayerResources.R.id.loader_video = R.id.loader_video;
		VideoPlayerResources.R.id.pleer_avd_owner = R.id.pleer_avd_owner;
		VideoPlayerResources.R.id.pleer_quality_video = R.id.pleer_quality_video;
		VideoPlayerResources.R.id.pleer_back = R.id.pleer_back;
		VideoPlayerResources.R.id.progress_time_text = R.id.progress_time_text;
		VideoPlayerResources.R.id.video_panel_top = R.id.video_panel_top;
		VideoPlayerResources.R.id.video_panel_bottom = R.id.video_panel_bottom;
		VideoPlayerResources.R.id.video_layout = R.id.video_layout;
		VideoPlayerResources.R.id.video_seek_bar = R.id.video_seek_bar;
		VideoPlayerResources.R.id.video_pleer_back = R.id.video_pleer_back;
		VideoPlayerResources.R.id.top_avd_panel = R.id.top_avd_panel;
		VideoPlayerResources.R.id.time_popuo_text = R.id.time_popuo_text;
		VideoPlayerResources.R.id.video_title = R.id.video_title;
	}

	@Override
	protected List<Presenter.ModelLayerInterface> getInterfaces() {
		// A new list is built on each call. Each layer gets init(this) before it is added, in the
		// order remote, video, statistics.
		List<Presenter.ModelLayerInterface> interfaces = new ArrayList<Presenter.ModelLayerInterface>();

		RemoteLayer remote = new RemoteLayer();
		remote.init(this);
		interfaces.add(remote);

		VideoLayer videoController = new VideoLayer();
		videoController.init(this);
		interfaces.add(videoController);

		StatisticLayer statisticController = new StatisticLayer();
		statisticController.init(this);
		interfaces.add(statisticController);

		return interfaces;
	}

}
