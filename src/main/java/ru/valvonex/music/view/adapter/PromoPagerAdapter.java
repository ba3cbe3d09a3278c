/*
 * Builds the pages of a cyclic promo pager and handles page changes and taps on them. createView
 * inflates one image page per promo and stores the Promo in the image's tag so that onClick can
 * read it back. onPageChanged sends an audit for the promo now shown and copies its title and text
 * into the two TextViews given to the constructor. A tap does something only when the network is
 * available: a type 2 promo with a network URL runs an AdClickTask on its link, and otherwise a
 * promo with a content id opens the player for that id.
 */
package ru.valvonex.music.view.adapter;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.valvonex.framework.model.AdClickTask;
import ru.valvonex.framework.model.promo.PromoHelper;
import ru.valvonex.framework.model.value.Promo;
import ru.valvonex.framework.utils.BaseUtils;
import ru.valvonex.music.R;
import ru.valvonex.music.media.VideoUtils;
import ru.valvonex.music.model.value.MusicInfo;
import ru.valvonex.music.view.widget.AsyncImageView;

public class PromoPagerAdapter extends CyclicPagerAdapter implements View.OnClickListener {

    private Activity mActivity;
    private LayoutInflater mLayoutInflater;
    /**
     * Starts as an empty list so counts and lookups work before setData; setData may replace it
     * with null.
     */
    private List<Promo> mData = new ArrayList<Promo>();
    private TextView mPromoTitle;
    private TextView mPromoArtist;

    public void setData(List<Promo> data) {
        mData = data;
        notifyDataSetChanged();
    }

    public PromoPagerAdapter(ViewPager view, Activity activity, TextView promoTitle, TextView promoArtist) {
        super(view);
        mActivity = activity;
        mLayoutInflater = activity.getLayoutInflater();
        mPromoTitle = promoTitle;
        mPromoArtist = promoArtist;
    }

    @Override
    public int getDataCount() {
        // A null list counts as zero pages.
        return mData == null ? 0 : mData.size();
    }

    @Override
    public View createView(int i) {
        View res = mLayoutInflater.inflate(R.layout.item_promo, null);
        AsyncImageView imageView = (AsyncImageView) res.findViewById(R.id.promo_image);
        // i is used directly as an index into mData, so it must lie in 0..getDataCount()-1.
        Promo promo = mData.get(i);
        imageView.setUrl(promo.getImage1024(), null);
        imageView.setRestrict(promo.restrict);
        imageView.setOnClickListener(this);
        // onClick casts this tag back to Promo, so the tag must only ever hold a Promo.
        imageView.setTag(promo);
        return res;
    }

    @Override
    public void onPageChanged(int position) {
        Promo promo = mData.get(position);
        PromoHelper.promoSendAudit(promo);
        // A null promo clears both text views instead of leaving the previous page's text.
        mPromoTitle.setText(promo != null ? promo.title : null);
        mPromoArtist.setText(promo != null ? promo.text : null);
    }

    @Override
    public void onClick(View v) {
        // With no network, or with a view that has no tag, the tap is ignored.
        if (BaseUtils.isNetworkAvailable(mActivity) && v.getTag() != null) {
            Promo promo = (Promo) v.getTag();

            // type 2 promos redirect to an external link
            if (promo.mobile_promo_type_id == 2 && URLUtil.isNetworkUrl(promo.link)) {
                AdClickTask task = new AdClickTask(v.getContext(), promo.link);
                task.execute();
            } else if (promo.content_id != null) {
                MusicInfo info = new MusicInfo();
                // parseInt throws NumberFormatException unless content_id is a decimal integer;
                // for example, "123" gives id 123.
                info.id = Integer.parseInt(promo.content_id);
                info.needreload = true;
                VideoUtils.openPlayer(mActivity, info);
            }
        }
    }
}
