package ru.valvonex.music.view.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import java.util.List;

import ru.valvonex.music.R;
import ru.valvonex.music.billing.BillingHelper;
import ru.valvonex.music.model.FvodController;
import ru.valvonex.music.model.value.MusicProduct;

/**
 * Says why a feature needs the VIP (FVOD) subscription and offers its products; a product's button
 * buys it through the BillingHelper, whose result goes to the listener (which may be null). A
 * failed purchase is told in the dialog, which stays open.
 */
public class BuyFvodDialog extends Dialog implements View.OnClickListener, BillingHelper.OnPurchaseListener {

    private final int mMessageRes;
    private final BillingHelper mBillingHelper;
    private final BillingHelper.OnPurchaseListener mListener;

    public BuyFvodDialog(Context context, int messageRes, BillingHelper billingHelper,
                         BillingHelper.OnPurchaseListener listener) {
        super(context, R.style.IviDarkDialogTheme);
        mMessageRes = messageRes;
        mBillingHelper = billingHelper;
        mListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_buy_fvod);
        ((TextView) findViewById(R.id.message)).setText(mMessageRes);
        findViewById(R.id.button_cancel).setOnClickListener(this);
        List<MusicProduct> products = FvodController.getInstance().getFvodProducts();
        addProductButtons((ViewGroup) findViewById(R.id.products), products, this);
        // Without loaded products there is nothing to buy yet; they are asked for again.
        findViewById(R.id.no_products).setVisibility(products == null || products.isEmpty() ? View.VISIBLE : View.GONE);
        if (products == null || products.isEmpty()) {
            FvodController.requestUpdate();
        }
    }

    /**
     * One button per product, "title — price", with the product as its tag.
     */
    public static void addProductButtons(ViewGroup container, List<MusicProduct> products, View.OnClickListener listener) {
        if (products == null) {
            return;
        }
        Context context = container.getContext();
        for (MusicProduct product : products) {
            Button button = new Button(context);
            button.setText(context.getString(R.string.vip_product, product.title, product.product_price));
            button.setTag(product);
            button.setOnClickListener(listener);
            container.addView(button, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getTag() instanceof MusicProduct) {
            mBillingHelper.purchase((MusicProduct) v.getTag(), this);
        } else {
            dismiss();
        }
    }

    @Override
    public void onSubscriptionPurchased() {
        dismiss();
        if (mListener != null) {
            mListener.onSubscriptionPurchased();
        }
    }

    @Override
    public void onPurchaseFailed(String message) {
        ((TextView) findViewById(R.id.message)).setText(R.string.vip_purchase_failed);
        if (mListener != null) {
            mListener.onPurchaseFailed(message);
        }
    }
}
