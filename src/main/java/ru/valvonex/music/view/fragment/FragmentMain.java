/*
 * Home screen with a promo pager, chart and novelty posters and a genre grid, all filled from one
 * MainPageInfo. The info comes from saved state in restoreState or from the model layer through
 * GET_MAIN_PAGE_INFO; the PUT_MAIN_PAGE_INFO reply reaches handleMessage and goes on to
 * updateInfo. A Handler that uses this fragment as its callback drives the promo auto-advance, so
 * NEXT_PROMO arrives in the same handleMessage as the presenter replies. Clicks open the chart,
 * novelty or genre channel screens, or channel creation or login.
 */
package ru.valvonex.music.view.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.hippoapp.asyncmvp.core.Presenter;

import ru.valvonex.framework.model.UserController;
import ru.valvonex.framework.model.value.Genre;
import ru.valvonex.framework.utils.BaseUtils;
import ru.valvonex.music.R;
import ru.valvonex.music.model.GAEvents;
import ru.valvonex.music.model.MainPageInfo;
import ru.valvonex.music.utils.Constants;
import ru.valvonex.music.utils.Utils;
import ru.valvonex.music.view.MainActivity;
import ru.valvonex.music.view.adapter.PromoPagerAdapter;
import ru.valvonex.music.view.widget.AsyncImageView;
import ru.valvonex.music.view.widget.GenresTabletView;
import ru.valvonex.music.view.widget.GenresView;
import ru.valvonex.music.view.widget.OnGenreClickedListener;
import ru.valvonex.music.view.widget.Pager;

public class FragmentMain extends MusicBaseFragment
        implements
        View.OnClickListener, Handler.Callback, OnGenreClickedListener {
    private PromoPagerAdapter mPromoAdapter;

    private GenresTabletView mGenresTabletView;
    private GenresView mGenresView;

    private AsyncImageView mChartView;
    private AsyncImageView mNoveltyView;

    private ViewPager mPromoPagedView;
    private Handler mPromoHandler;
    private View mPromoCap;

    private MainPageInfo mInfo;

    /**
     * After each run the runnable posts itself again, so once started it repeats until it is
     * removed in onDestroy or restarted by updateInfo.
     */
    private Runnable promoRunnable = new Runnable() {
        @Override
        public void run() {
            mPromoHandler.sendEmptyMessage(Constants.NEXT_PROMO);
            mPromoHandler.postDelayed(this, Constants.PROMO_TIME);
        }
    };

    private static final String ARG_MAIN_PAGE_INFO = "arg_main_page_info";

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        GAEvents.trackScreenEvent(GAEvents.ScreenEvent.index);
        Presenter.getInst().subscribe(this);
        // The handler is created here, and restoreState and onDestroy both rely on it already
        // existing.
        mPromoHandler = new Handler(this);
    }

    @Override
    public void onDestroy() {
        Presenter.getInst().unsubscribe(this);
        // Stops the promo loop so NEXT_PROMO is not sent after the fragment is destroyed.
        mPromoHandler.removeCallbacks(promoRunnable);
        super.onDestroy();
    }

    @Override
    public void saveState(Bundle outState) {
        // Saving the info lets restoreState rebuild the page without a new request.
        outState.putParcelable(ARG_MAIN_PAGE_INFO, mInfo);
    }

    @Override
    public void restoreState(Bundle savedInstanceState) {
        // When nothing was saved, the info is requested again and the reply later reaches
        // handleMessage; otherwise the saved info is applied at once.
        mInfo = savedInstanceState.getParcelable(ARG_MAIN_PAGE_INFO);
        if (mInfo == null) {
            Presenter.getInst().sendModelMessage(Constants.GET_MAIN_PAGE_INFO);
        } else {
            updateInfo(mInfo);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.fragment_main, null);
        displayHomeAsUp(false);

        mChartView = (AsyncImageView) root.findViewById(R.id.chart_view);
        mChartView.setOnClickListener(this);

        mNoveltyView = (AsyncImageView) root.findViewById(R.id.novelty_view);
        mNoveltyView.setOnClickListener(this);

        root.findViewById(R.id.button_create_channel).setOnClickListener(this);

        // Only one of the two genre views is looked up, and the other field stays null; updateInfo
        // checks which one is set.
        if (BaseUtils.isTablet() && !Utils.isLand()) {
            mGenresTabletView = (GenresTabletView) root.findViewById(R.id.genres_tablet_view);
            mGenresTabletView.setOnGenreClickedListener(this);
        } else {
            mGenresView = (GenresView) root.findViewById(R.id.genres_view);
            mGenresView.setOnGenreClickedListener(this);
        }

        mPromoPagedView = (Pager) root.findViewById(R.id.paged_view_promo);
        TextView promoTitle = (TextView) root.findViewById(R.id.promo_title);
        TextView promoArtist = (TextView) root.findViewById(R.id.promo_artist);

        mPromoAdapter = new PromoPagerAdapter(mPromoPagedView, getActivity(), promoTitle, promoArtist);
        mPromoPagedView.setAdapter(mPromoAdapter);
        mPromoPagedView.setOnPageChangeListener(mPromoAdapter);
        mPromoPagedView.setOffscreenPageLimit(1);

        mPromoCap = root.findViewById(R.id.promo_cap);

        // If the screen is created offline, a placeholder cap covers the promo area until a
        // connectivity change hides it.
        if (!BaseUtils.isNetworkAvailable(getActivity())) {
            mPromoCap.setBackgroundResource(R.drawable.promo_cap);
            mPromoCap.setVisibility(View.VISIBLE);
        }
        return root;
    }

    @Override
    public int getName() {
        return MainActivity.FRAGMENT_MAIN;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.chart_view:
                showFragmentTwo(null, MainActivity.FRAGMENT_CHART);
                break;
            case R.id.novelty_view:
                showFragmentTwo(null, MainActivity.FRAGMENT_NOVELTY);
                break;
            case R.id.button_create_channel:
                if (BaseUtils.isNetworkAvailable(getActivity())) {
                    // Online, a logged-in user goes to channel creation and anyone else goes to
                    // login; offline, the click is ignored.
                    boolean isLoggined = UserController.getInstance().getCurrentUser() != null;
                    showFragmentTwo(null, isLoggined ? MainActivity.FRAGMENT_NEW_CHANNEL : MainActivity.FRAGMENT_LOGIN);
                }
                break;
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean res = false;
        switch (msg.what) {
            case Constants.PUT_MAIN_PAGE_INFO:
                updateInfo((MainPageInfo) msg.obj);
                res = true;
                break;
            case Constants.CONNECTIVITY_CHANGE_ON:
                // On reconnect the page info is requested again and the cap is hidden, whether or
                // not it was shown.
                Presenter.getInst().sendModelMessage(Constants.GET_MAIN_PAGE_INFO);
                mPromoCap.setVisibility(View.GONE);
                break;
            // Auto switching promo
            case Constants.NEXT_PROMO:
                nextPromo();
                res = true;
                break;
        }
        return res;
    }

    public void nextPromo() {
        // The promo advances only if MainActivity's last touch is more than 5000 ms old. For
        // example, a touch 3 s ago skips this tick, and the next check comes one PROMO_TIME later.
        if ((System.currentTimeMillis() - ((MainActivity) getActivity()).getLastTouch()) > 5000) {
            mPromoAdapter.smoothScrollToNext();
        }
    }

    public void updateInfo(MainPageInfo info) {
        // A null info is ignored entirely, and the current page stays as it is.
        if (info != null) {
            mInfo = info;
            mPromoAdapter.setData(info.promos);

            // Removing before posting keeps a single pending runnable, so repeated updates do not
            // stack several timers.
            mPromoHandler.removeCallbacks(promoRunnable);
            mPromoHandler.postDelayed(promoRunnable, Constants.PROMO_TIME);

            mChartView.setUrl(info.getChartPoster(), R.drawable.ic_video_cap);
            mNoveltyView.setUrl(info.getNoveltyPoster(), R.drawable.ic_video_cap);

            // Fills whichever genre view onCreateView looked up: the phone-style view gets the top
            // and bottom rows, the tablet view gets the full list.
            if (mGenresView != null) {
                mGenresView.setGenres(info.genresTop, info.genresBot);
            } else if (mGenresTabletView != null) {
                mGenresTabletView.setGenres(info.genres);
            }
        }
    }

    @Override
    public void onGenreClicked(Genre genre) {
        if (genre != null) {
            Bundle args = new Bundle();
            // The genre goes under the "genre" key, which FragmentGenreChannel reads in onCreate.
            args.putParcelable("genre", genre);
            showFragmentTwo(args, MainActivity.FRAGMENT_GENRE_CHANNEL);
        }
    }
}
