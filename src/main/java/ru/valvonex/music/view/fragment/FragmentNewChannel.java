/*
 * Lets a signed-in user build a new channel from chosen genres and a year range, sends it to the
 * model and opens the player on the result. onCreate subscribes to the Presenter and asks for the
 * user's existing channels, whose count later decides whether accept is allowed. The genre and
 * period dialogs write their choice back into fields and call updateViews, which refreshes the
 * button labels and the suggested name. Accept packs genre ids and years into WizardChannelParams
 * and shows progress until handleMessage gets either an error or the added channel, which is
 * played from its first video.
 */
package ru.valvonex.music.view.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.hippoapp.asyncmvp.core.Presenter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import ru.valvonex.framework.model.UserController;
import ru.valvonex.framework.model.value.Genre;
import ru.valvonex.framework.utils.L;
import ru.valvonex.music.R;
import ru.valvonex.music.billing.BillingHelper;
import ru.valvonex.music.media.VideoUtils;
import ru.valvonex.music.model.FvodController;
import ru.valvonex.music.model.GAEvents;
import ru.valvonex.music.model.MainPageInfo;
import ru.valvonex.music.model.value.Channel;
import ru.valvonex.music.model.value.MusicInfo;
import ru.valvonex.music.model.value.PlayListScheme;
import ru.valvonex.music.model.value.UserChannel;
import ru.valvonex.music.model.value.WizardChannelParams;
import ru.valvonex.music.utils.Constants;
import ru.valvonex.music.utils.Utils;
import ru.valvonex.music.view.MainActivity;
import ru.valvonex.music.view.dialogs.BuyFvodDialog;
import ru.valvonex.music.view.dialogs.GenresDialog;
import ru.valvonex.music.view.dialogs.PeriodDialog;

public class FragmentNewChannel extends MusicBaseFragment implements Handler.Callback, View.OnClickListener, BillingHelper.OnPurchaseListener {

    /**
     * Bundle keys for saveState and restoreState: the selected genres, and the year pair stored as
     * [from, to].
     */
    private static final String EXTRA_IDS = "EXTRA_IDS";
    private static final String EXTRA_PERIOD = "EXTRA_PERIOD";

    private View				    mProgressView;
    private View				    mButtonAccept;

    /**
     * Null until the genre dialog returns or state is restored; null means no genre filter, so
     * accept then sends no genreIds.
     */
    private ArrayList<Genre>		mSelectedGenres;
    /**
     * Handed to GenresDialog and taken back from it, so the next dialog opens with the same info.
     */
    private MainPageInfo			mInfo;

    /**
     * Filled by the PUT_USER_CHANNELS reply; while it is still null, accept skips the
     * channel-count limit.
     */
    private List<UserChannel>		mChannels;

    /**
     * The default range runs from 1960 to the calendar year at the moment the fragment is
     * constructed; the period dialog and restoreState always replace both ends together.
     */
    private int                     mYearFrom = 1960;
    private int                     mYearTo = Calendar.getInstance().get(Calendar.YEAR);

    @Override
    public int getName() {
        return MainActivity.FRAGMENT_NEW_CHANNEL;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Subscribes before the channel request at the end of this method so the PUT_USER_CHANNELS
        // reply can reach handleMessage; onDestroy removes the subscription.
        Presenter.getInst().subscribe(this);
        GAEvents.trackScreenEvent(GAEvents.ScreenEvent.newchannel);
        super.onCreate(savedInstanceState);
        // The reply only fills mChannels; nothing is drawn from it.
        Presenter.getInst().sendModelMessage(Constants.GET_USER_CHANNELS);
    }


    @Override
    public void onDestroy() {
        Presenter.getInst().unsubscribe(this);
        super.onDestroy();
    }

    @Override
    public void saveState(Bundle args) {
        // Genres are saved only when present, so restoreState reads back null and keeps the
        // no-filter meaning.
        if (mSelectedGenres != null) {
            args.putParcelableArrayList(EXTRA_IDS, mSelectedGenres);
        }
        args.putIntArray(EXTRA_PERIOD, new int[]{mYearFrom, mYearTo});
    }

    @Override
    public void restoreState(Bundle args) {
        mSelectedGenres = args.getParcelableArrayList(EXTRA_IDS);
        int[] period = args.getIntArray(EXTRA_PERIOD);
        // A bundle without the period key leaves the current years in place.
        if (period != null) {
            mYearFrom = period[0];
            mYearTo = period[1];
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Only listeners are wired here; labels are filled in onActivityCreated because
        // updateViews reads views through getView().
        View v = inflater.inflate(R.layout.fragment_new_channel, null);
        setTitleWithPrefix(R.string.title_new_channel);
        mButtonAccept = v.findViewById(R.id.button_accept);
        mButtonAccept.setOnClickListener(this);
        mProgressView = v.findViewById(R.id.progress);

        v.findViewById(R.id.button_genres).setOnClickListener(this);
        v.findViewById(R.id.button_period).setOnClickListener(this);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // First label refresh, which also shows any genres and years applied by restoreState.
        updateViews();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.button_genres:
                final GenresDialog genresDialog = new GenresDialog(getActivity(), mSelectedGenres, mInfo);
                genresDialog.setOnClickListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // No break: after storing the choice, control falls through to the
                            // negative case, so the dialog is dismissed on either button.
                            case DialogInterface.BUTTON_POSITIVE:
                                mSelectedGenres = genresDialog.getSelectedGenres();
                                mInfo = genresDialog.getMainPageInfo();
                                updateViews();
                            case DialogInterface.BUTTON_NEGATIVE:
                                dialog.dismiss();
                                break;
                        }
                    }
                });
                genresDialog.show();
                break;
            case R.id.button_period:
                final PeriodDialog dialog = new PeriodDialog(getActivity(), mYearFrom, mYearTo);
                dialog.setOnClickListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Read as [from, to], the same layout saveState uses.
                                int[] years = dialog.getValues();
                                mYearFrom = years[0];
                                mYearTo = years[1];
                                updateViews();
                            case DialogInterface.BUTTON_NEGATIVE:
                                dialog.dismiss();
                                break;
                        }
                    }
                });
                dialog.show();
                break;
            case R.id.button_accept:
                // Without a signed-in user nothing is sent; only a toast is shown.
                if (UserController.getInstance().getCurrentUser() == null) {
                    Toast.makeText(getActivity(), R.string.toast_auth_needed, Toast.LENGTH_SHORT).show();
                } else {
                    // Creation is allowed with an active FVOD subscription, before the channel
                    // list has arrived, or with at most 20 existing channels; for example 20
                    // channels passes, while 21 without FVOD opens the purchase dialog instead.
                    if (FvodController.getInstance().isFvodActive() || mChannels == null || mChannels.size() <= 20) {
                        // The name is whatever the field holds: the text updateViews filled in, or
                        // the user's edit made after it.
                        String title = ((EditText)getView().findViewById(R.id.edit_name)).getText().toString();
                        WizardChannelParams params = new WizardChannelParams();
                        if (mSelectedGenres != null) {
                            // Copies each selected genre id in order, e.g. genres with ids 3 and 7
                            // give {3, 7}.
                            long[] ids = new long[mSelectedGenres.size()];
                            for (int i = 0; i < ids.length; i++) {
                                ids[i] = mSelectedGenres.get(i).id;
                            }
                            params.genreIds = ids;
                        }
                        params.yearFrom = mYearFrom;
                        params.yearTo = mYearTo;
                        Bundle bundle = new Bundle();
                        // The title is both the bundle key for the params and the message object,
                        // so the same string names the channel and locates its parameters.
                        bundle.putParcelable(title, params);
                        // Hides the accept button until handleMessage sees the error or
                        // added-channel reply, so a second request cannot be sent meanwhile.
                        showProgress();
                        Presenter.getInst().sendModelMessage(Constants.ADD_WIZARD_CHANNEL, -1, -1, title, bundle);
                    } else {
                        // Passes this fragment as purchase listener, so onSubscriptionPurchased or
                        // onPurchaseFailed is called back.
                        BuyFvodDialog dialog1 = new BuyFvodDialog(getActivity(), R.string.message_wizard_not_available,
                                getBillingHelper(), this);
                        dialog1.show();
                    }
                }
                break;
        }
    }

    /**
     * Rewrites the genre and period buttons, then overwrites the name field with the genre text, a
     * comma and the years text, discarding any typed name. With no genres selected, the genre
     * button keeps its current label and the name is just the years text.
     */
    private void updateViews() {
        // Set Genre info
        Button genre = (Button) getView().findViewById(R.id.button_genres);
        String genres = "";
        if (mSelectedGenres != null && mSelectedGenres.size() > 0) {
            genres = Utils.getGenresString(mSelectedGenres);
            genre.setText(genres);
        }

        // Set Years info
        String years = Utils.getYearsString(getActivity(), new int[]{mYearFrom, mYearTo});
        Button period = (Button) getView().findViewById(R.id.button_period);
        period.setText(years);
        EditText name = (EditText) getView().findViewById(R.id.edit_name);
        // The separator is added only when genre text exists.
        if (!TextUtils.isEmpty(genres)) {
            genres += ", ";
        }
        name.setText(genres + years);
    }

    @Override
    public boolean handleMessage(Message message) {
        switch (message.what) {
            case Constants.LOAD_DATA_ERROR:
                // arg1 names the failed request; only ADD_WIZARD_CHANNEL errors are handled. arg2
                // of 0 shows the no-video toast and reports the message handled; any other arg2
                // only restores the button and returns false.
                if (message.arg1 == Constants.ADD_WIZARD_CHANNEL) {
                    hideProgress();
                    if (message.arg2 == 0) {
                        Toast.makeText(getActivity(), R.string.toast_no_video, Toast.LENGTH_SHORT).show();
                        return true;
                    }
                    return false;
                }
                break;
            case Constants.PUT_ADDED_CHANNEL_ID:
                hideProgress();
                UserChannel channel = (UserChannel)message.obj;
                // The channel is played only when it has at least one video; otherwise only the
                // progress ends.
                if (channel != null && channel.videos != null && channel.videos.length > 0) {
                    startPlayer(channel);
                }
                return true;

            case Constants.PUT_USER_CHANNELS:
                // Stored for the limit check on accept; control leaves the switch and returns
                // false.
                mChannels = (List<UserChannel>)message.obj;
                break;

            default:
                return false;
        }
        return false;
    }

    /**
     * Opens the player on the channel's first video with needreload set, passing the title, a
     * playlist scheme and EXTRA_CLOSE_WIZARD as true. The channel must have a non-empty videos
     * array, which handleMessage checks first.
     */
    private void startPlayer(Channel channel) {

        MusicInfo info = new MusicInfo();
        info.id = channel.videos[0];
        info.needreload = true;
        Bundle extras = new Bundle();
        extras.putString("EXTRA_PLAYLIST_NAME", channel.title);
        extras.putParcelable("EXTRA_PLAYLIST_SCHEME", getPlaylistScheme(channel));
        extras.putBoolean("EXTRA_CLOSE_WIZARD", true);
        VideoUtils.openPlayer(getActivity(), info, extras, Constants.VIDEO_PLAYER_REQUEST_CODE);
    }

    /**
     * The scheme makes the player send GET_USER_CHANNEL and wait for PUT_USER_CHANNEL, carrying
     * the channel under EXTRA_OBJECT together with its runtime class.
     */
    public PlayListScheme getPlaylistScheme(Channel channel) {
        PlayListScheme scheme = new PlayListScheme();
        scheme.sendMsg = Constants.GET_USER_CHANNEL;
        scheme.receiveMsg = Constants.PUT_USER_CHANNEL;
        scheme.bundleWithObject.putParcelable("EXTRA_OBJECT", channel);
        scheme.setObjectClass(channel.getClass());
        return scheme;
    }

    /**
     * showProgress and hideProgress swap the progress view and the accept button, so only one of
     * them is visible at a time.
     */
    private void showProgress() {
        mProgressView.setVisibility(View.VISIBLE);
        mButtonAccept.setVisibility(View.GONE);
    }

    private void hideProgress() {
        mProgressView.setVisibility(View.GONE);
        mButtonAccept.setVisibility(View.VISIBLE);
    }

    @Override
    public void onSubscriptionPurchased() {
        showFragmentTwo(null, 20);

    }

    @Override
    public void onPurchaseFailed(String message) {
        // A failure is only logged; the user stays on this screen.
        L.billing("Purchase failed/canceled" + message);
    }
}
