package ru.valvonex.music.billing;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.IabHelper;

import ru.valvonex.framework.utils.L;
import ru.valvonex.music.model.FvodController;
import ru.valvonex.music.model.value.MusicProduct;

/**
 * Google Play purchases of the FVOD (VIP) subscription for one activity. After a purchase the
 * subscription state is asked from the server again (model 2175, answered by view 2176) and the
 * listener is told.
 */
public class BillingHelper {

    public interface OnPurchaseListener {
        void onSubscriptionPurchased();

        void onPurchaseFailed(String message);
    }

    public static final int REQUEST_PURCHASE = 10001;

    private final Activity mActivity;
    private IabHelper mHelper;
    private boolean mReady = false;

    public BillingHelper(Activity activity) {
        mActivity = activity;
    }

    public void setup() {
        mHelper = new IabHelper(mActivity);
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabHelper.IabResult result) {
                mReady = result.isSuccess();
                L.billing("Setup: " + result.getMessage());
            }
        });
    }

    public void destroy() {
        if (mHelper != null) {
            mHelper.dispose();
            mHelper = null;
        }
        mReady = false;
    }

    /**
     * True when the result belonged to a purchase; the caller then passes it on no further.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return mHelper != null && mHelper.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * Buys the product's subscription. The listener may be null.
     */
    public void purchase(MusicProduct product, final OnPurchaseListener listener) {
        if (!mReady) {
            onFailed(listener, "Billing is not set up");
            return;
        }
        mHelper.launchSubscriptionPurchaseFlow(mActivity, product.product_google_id, REQUEST_PURCHASE,
                new IabHelper.OnIabPurchaseFinishedListener() {
                    @Override
                    public void onIabPurchaseFinished(IabHelper.IabResult result, IabHelper.Purchase purchase) {
                        if (result.isFailure()) {
                            onFailed(listener, result.getMessage());
                            return;
                        }
                        L.billing("Purchased " + purchase.sku);
                        FvodController.requestUpdate();
                        if (listener != null) {
                            listener.onSubscriptionPurchased();
                        }
                    }
                });
    }

    private static void onFailed(OnPurchaseListener listener, String message) {
        L.billing("Purchase failed: " + message);
        if (listener != null) {
            listener.onPurchaseFailed(message);
        }
    }
}
