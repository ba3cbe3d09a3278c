/*
 * Feeds a paged carousel of promos, one image per page, and keeps the title and artist text views
 * passed in matched to the page on screen. With no data it still reports a single placeholder page
 * that has no image and no click target. Each page's image carries its Promo as a view tag, so
 * onClick can turn a tap into a player launch for that promo's content id.
 */
package ru.valvonex.music.view.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.valvonex.framework.utils.L;
import ru.valvonex.music.R;
import ru.valvonex.music.media.VideoUtils;
import ru.valvonex.music.model.value.MusicInfo;
import ru.valvonex.music.model.value.Promo;
import ru.valvonex.music.view.widget.AsyncImageView;
import ru.valvonex.music.view.widget.PagedAdapter;
import ru.valvonex.music.view.widget.PagedView;

public class PromoAdapter extends PagedAdapter
        implements PagedView.OnPagedViewChangeListener, View.OnClickListener {

    private Activity mActivity;
    private LayoutInflater mLayoutInflater;
    /**
     * Starts empty so getCount and getView work before setData runs; setData swaps in the caller's
     * list itself, which must not be null.
     */
    private List<Promo> mData = new ArrayList<Promo>();

    private TextView mPromoTitle;
    private TextView mPromoArtist;

    /**
     * Holder stored as the page view's tag so a recycled page skips findViewById.
     */
    class Tag {
        AsyncImageView image;
    }

    public PromoAdapter(Activity activity, TextView promoTitle, TextView promoArtist) {
        mActivity = activity;
        mLayoutInflater = mActivity.getLayoutInflater();

        mPromoTitle = promoTitle;
        mPromoArtist = promoArtist;
    }

    public void setData(final List<Promo> promos) {
        mData = promos;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // An empty list still yields one page, the placeholder; getItem must not be called then,
        // as the list has no element 0.
        return mData.size() == 0 ? 1 : mData.size();
    }

    @Override
    public Promo getItem(final int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(final int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public int getItemViewType(final int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Tag tag;
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.item_promo, null);
            tag = new Tag();
            tag.image = (AsyncImageView) convertView.findViewById(R.id.promo_image);
            // One listener, the adapter, serves every page; which promo was tapped comes from the
            // image's tag.
            tag.image.setOnClickListener(this);
            convertView.setTag(tag);
        } else {
            tag = (Tag) convertView.getTag();
        }

        if (mData.size() > 0) {
            Promo promo = mData.get(position);
            tag.image.setUrl(promo.image.path, 0);
            tag.image.setRestrict(promo.restrict);
            // Lets onClick recover the promo behind this image.
            tag.image.setTag(promo);
        } else {
            // Placeholder page: the image and its promo are cleared.
            tag.image.setUrl(null, 0);
            tag.image.setTag(null);
        }

        return convertView;
    }

    @Override
    public void onPageStated(final PagedView view, final int current) {
        //просто игнорируем
    }

    @Override
    public void onPageChanged(final PagedView view, final int from, final int to) {
        try {
            int page;
            if (view == null) {
                return;
            }
            // A target of -1 means "use the view's current page": with to = -1 and current page 2,
            // page becomes 2.
            if (to == -1) {
                page = view.getCurrentPage();
            } else {
                page = to;
            }
            if (page >= 0 && page < getCount()) {
                // With an empty list getCount is 1, so page 0 passes the range check but has no
                // promo, and both labels are cleared.
                Promo promo = page < mData.size() ? mData.get(page) : null;
                mPromoTitle.setText(promo != null ? promo.title : null);
                mPromoArtist.setText(promo != null ? promo.text : null);
            }
        } catch (Exception e) {
            // Failures while updating the labels are only logged, never passed to the paged view.
            L.e(e);
        }
    }

    @Override
    public void onStartTracking(final PagedView view) {
        //просто игнорируем
    }

    @Override
    public void onStopTracking(final PagedView view) {
        //просто игнорируем
    }

    @Override
    public void onClick(final View v) {
        // A null tag marks the placeholder page, so tapping it does nothing.
        if (v.getTag() != null) {
            Promo promo = (Promo) v.getTag();
            MusicInfo mi = new MusicInfo();
            mi.id = promo.content_id;
            mi.needreload = true;

            VideoUtils.openPlayer(mActivity, mi);
        }
    }
}
