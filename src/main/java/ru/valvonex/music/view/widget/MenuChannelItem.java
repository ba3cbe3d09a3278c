/*
 * A menu entry for one Channel that opens the channel screen, or offers a purchase when the entry
 * is marked unavailable. setFaded flips the inherited mAvailable flag and sets the faded text
 * colour that MenuItem.getView uses. onClick branches on the same flag.
 */
package ru.valvonex.music.view.widget;

import android.os.Bundle;

import ru.valvonex.music.R;
import ru.valvonex.music.billing.BillingHelper;
import ru.valvonex.music.model.value.Channel;
import ru.valvonex.music.view.BaseActivity;
import ru.valvonex.music.view.dialogs.BuyFvodDialog;
import ru.valvonex.music.view.fragment.FragmentMenu;

public class MenuChannelItem extends MenuItem{

    private BillingHelper.OnPurchaseListener mPurchaseListener;
    public Channel channel;

    public MenuChannelItem(FragmentMenu fragment, int iconRes, Channel channel, BillingHelper.OnPurchaseListener listener) {
        // The channel title becomes the row text. 17 is the attached fragment id, the same id that
        // onClick passes to showFragmentTwo.
        super(fragment, iconRes, channel.title, 17);
        this.channel = channel;
        mPurchaseListener = listener;
    }

    public void setFaded(boolean isFaded){
        this.mAvailable = !isFaded;
        this.mFadedTextColor = R.color.channel_text_faded;
    }

    @Override
    public void onClick() {
        if (this.mAvailable){
            Bundle bundle = menuFragment.getDefBundle();
            // The channel reaches the opened fragment under the "param_channel" key in the menu
            // fragment's default bundle.
            bundle.putParcelable("param_channel", channel);

            menuFragment.showFragmentTwo(bundle, 17);
        } else {
            // show fvod dialog
            if (menuFragment.getActivity() instanceof BaseActivity){
                BaseActivity activity = (BaseActivity) menuFragment.getActivity();
                BuyFvodDialog dialog = new BuyFvodDialog(activity, R.string.message_playlist_not_available, activity.getBillingHelper(), mPurchaseListener);
                dialog.show();
            }
        }
    }
}
