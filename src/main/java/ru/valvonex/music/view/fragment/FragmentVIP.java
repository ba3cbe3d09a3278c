/*
 * Shows the VIP subscription screen and keeps it in step with FvodController. The fragment
 * subscribes to the Presenter for its whole life, asks for fresh state on every start, and redraws
 * from the controller when message 2176 arrives; 1092 ends the loading with an error toast. While
 * the subscription is active the screen shows the end date, the share of the period left and the
 * days left. Otherwise it shows the products as buttons, each starting a purchase through the
 * BillingHelper.
 */
package ru.valvonex.music.view.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.hippoapp.asyncmvp.core.Presenter;

import java.util.Date;

import ru.valvonex.framework.utils.BaseUtils;
import ru.valvonex.music.R;
import ru.valvonex.music.billing.BillingHelper;
import ru.valvonex.music.model.FvodController;
import ru.valvonex.music.model.value.FvodOptions;
import ru.valvonex.music.model.value.MusicProduct;
import ru.valvonex.music.view.MainActivity;
import ru.valvonex.music.view.dialogs.BuyFvodDialog;
import ru.valvonex.music.view.widget.ProgressBarVIP;

/**
 * The VIP (FVOD) subscription: its state from FvodController (the end date, and the part of the
 * period still left on a ProgressBarVIP), what it gives and, while it is not active, its products
 * to buy through the BillingHelper. The state is asked again on every start (2175 → 2176).
 */
public class FragmentVIP extends MusicBaseFragment implements Handler.Callback, View.OnClickListener, BillingHelper.OnPurchaseListener {

    /**
     * Milliseconds in one day, used to round the time left up to whole days.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    private TextView mStateView;
    private ProgressBarVIP mProgressBar;
    private TextView mTimeLeftView;
    private ViewGroup mProducts;
    private View mLoader;

    @Override
    public int getName() {
        return MainActivity.FRAGMENT_VIP;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Subscribed before super.onCreate and paired with unsubscribe in onDestroy, so
        // handleMessage receives messages for the fragment's whole life.
        Presenter.getInst().subscribe(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        Presenter.getInst().unsubscribe(this);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_vip, null);
        setTitleWithPrefix(R.string.vip_title);
        mStateView = (TextView) v.findViewById(R.id.vip_state);
        mProgressBar = (ProgressBarVIP) v.findViewById(R.id.vip_progress_bar);
        mTimeLeftView = (TextView) v.findViewById(R.id.vip_time_left);
        mProducts = (ViewGroup) v.findViewById(R.id.products);
        mLoader = v.findViewById(R.id.progress_loader);
        // Draws from whatever state the controller already holds, before the refresh started in
        // onStart completes.
        updateViews();
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        requestUpdate();
    }

    private void requestUpdate() {
        // Offline, nothing is requested and the loader stays hidden, leaving the state already
        // drawn on screen.
        if (BaseUtils.isNetworkAvailable(getActivity())) {
            mLoader.setVisibility(View.VISIBLE);
            FvodController.requestUpdate();
        }
    }

    private void updateViews() {
        FvodController controller = FvodController.getInstance();
        boolean active = controller.isFvodActive();
        // Cleared each time because the inactive branch adds buttons, which would otherwise pile
        // up on every 2176.
        mProducts.removeAllViews();
        if (active) {
            FvodOptions options = controller.getFvodOptions();
            // Milliseconds from now until the end date.
            long left = options.to - System.currentTimeMillis();
            // Rounds up to whole days: 30 hours left gives (30 h + 24 h − 1 ms) / 24 h = 2, while
            // exactly 24 hours gives 1.
            int days = (int) ((left + DAY - 1) / DAY);
            mStateView.setText(getString(R.string.vip_active_until, DateFormat.getDateFormat(getActivity()).format(new Date(options.to))));
            // Percent of the period still left, e.g. a 30-day period with 6 days left gives 20;
            // when to is not after from it shows 0 instead of dividing by zero or a negative span.
            mProgressBar.setProgress(options.to > options.from ? 100f * left / (options.to - options.from) : 0);
            // The count chooses the plural form and also fills in the number.
            mTimeLeftView.setText(getResources().getQuantityString(R.plurals.vip_days_left, days, days));
        } else {
            mStateView.setText(R.string.vip_not_active);
            // This fragment is the click listener, so each product button reaches onClick with its
            // product as the tag.
            BuyFvodDialog.addProductButtons(mProducts, controller.getFvodProducts(), this);
        }
        mProgressBar.setVisibility(active ? View.VISIBLE : View.GONE);
        mTimeLeftView.setVisibility(active ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        // Product buttons are the only views given this listener here, so the tag is a
        // MusicProduct.
        getBillingHelper().purchase((MusicProduct) v.getTag(), this);
    }

    /**
     * BillingHelper has already asked for the new state; its 2176 redraws the screen.
     */
    @Override
    public void onSubscriptionPurchased() {
        mLoader.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPurchaseFailed(String message) {
        showToast(R.string.vip_purchase_failed);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // 2176 redraws from the controller and 1092 shows a load error; both hide the loader, and
        // any other message is ignored.
        switch (msg.what) {
            case 2176:
                mLoader.setVisibility(View.GONE);
                updateViews();
                break;
            case 1092:
                mLoader.setVisibility(View.GONE);
                showToast(R.string.error_load_data);
                break;
        }
        return false;
    }
}
