/*
 * Shows two artist items side by side in one list row. The constructor inflates both item views
 * once and keeps their parts in Tag slots, and setArtists fills or hides each slot from a Person
 * array. Clicking an item opens the artist fragment with that Person. Clicking its like button
 * flips the button and sends a favorite message, or opens the login fragment when no user is
 * signed in. onMeasure and onLayout split the width equally between the slots.
 */
package ru.valvonex.music.view.widget;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.hippoapp.asyncmvp.core.Presenter;

import ru.valvonex.framework.model.UserController;
import ru.valvonex.framework.model.value.User;
import ru.valvonex.framework.view.GrandActivity;
import ru.valvonex.music.R;
import ru.valvonex.music.model.value.Person;
import ru.valvonex.music.utils.Constants;
import ru.valvonex.music.view.MainActivity;

/**
 * Custom ViewGroup for artist double list item
 */
public class ArtistDoubleView extends ViewGroup implements android.view.View.OnClickListener {
    
    /**
     * Count of views
     */
    private final static int VIEWS_COUNT= 2;
    
    /**
     * Views
     */
    private Tag[] views = new Tag[VIEWS_COUNT];
    
    /**
     * Host activity, used to open fragments when an item or like button is clicked.
     */
    private GrandActivity mActivity;
    
    /**
     * Tag for ViewGroup. It's hold all views, that are containing in this ViewGroup
     */
    class Tag{
        /** Artist information */
        Person info;
        
        /** Root view */
        View rootView;
        
        /** Image or poster */
        AsyncImageView image;
        
        /** Title */
        TextView name;
        
        /** Like button */
        ImageView likeButton;
    }
    
    public ArtistDoubleView(GrandActivity activity) {
        super(activity);
        mActivity = activity;
        //Create views
        for(int i =0; i < VIEWS_COUNT; i++){
            Tag tag = new Tag();
            // Inflating with a null parent means layout params from the item root are not applied;
            // this view sizes each child itself in onMeasure and onLayout.
            tag.rootView = LayoutInflater.from(activity).inflate(R.layout.item_artist, null);
            tag.image = (AsyncImageView) tag.rootView.findViewById(R.id.avatar);
            tag.name = (TextView) tag.rootView.findViewById(R.id.title);
            tag.likeButton = (ImageView) tag.rootView.findViewById(R.id.button_like);
            // This view listens to both item roots and both like buttons, and onClick tells them
            // apart by identity.
            tag.rootView.setOnClickListener(this);
            tag.likeButton.setOnClickListener(this);
            views[i] = tag;
            addView(tag.rootView);
        }
    }
    
    /**
     * The array needs at least two elements. A null entry hides that slot with GONE and clears its
     * stored Person.
     */
    public void setArtists(Person[] artists){
        for(int i =0; i < VIEWS_COUNT; i++){
            //Fill information
            Person info = artists[i];
            views[i].info = info;
            if(info != null){
                views[i].rootView.setVisibility(View.VISIBLE);
                views[i].image.setUrl(info.avatar, null);
                views[i].name.setText(info.name);
                views[i].likeButton.setSelected(info.isFavorite);
            } else {
                views[i].rootView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View view) {
        for(int i =0; i < VIEWS_COUNT; i++){
            // A root click passes the slot's Person under the key "param_person"; a like click
            // leaves any screen change to toFromFavorite.
            if(view == views[i].rootView){
                Person artist = views[i].info;
                Bundle args = new Bundle();
                args.putParcelable("param_person", artist);
                mActivity.showFragTwo(args, MainActivity.FRAGMENT_ARTIST_CHANNEL);
            } else if (view == views[i].likeButton){
                Person artist = views[i].info;
                toFromFavorite(views[i].likeButton, artist);
            }
        }
        
    }
    
    /**
     * Favorite
     * @param view Favorite button
     * @param artist Artist model
     */
    protected void toFromFavorite(View view, Person artist) {
        // Check who is user: logged or not
        User user = UserController.getInstance().getCurrentUser();
        if (user != null) {
            // Only the button's own selected state is flipped here. artist.isFavorite is left
            // unchanged, and the change is sent as model message 2135. Without a current user, a
            // fragment opens with code 2 instead.
            view.setSelected(!view.isSelected());
            Presenter.getInst().sendModelMessage(Constants.ARTIST_TO_FROM_FAVORITE, artist);
        } else {
            mActivity.showFragTwo(null, MainActivity.FRAGMENT_LOGIN);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Integer division means a 721-pixel width gives two 360-pixel blocks, leaving the last
        // pixel empty. A GONE slot gets an empty rect at the origin, and the other slot keeps its
        // own half rather than widening.
        int widthBlock = (r - l) / VIEWS_COUNT;
        int height = b - t;
        for(int i =0; i < VIEWS_COUNT; i++){
            if(views[i].rootView.getVisibility() == View.GONE){
                views[i].rootView.layout(0, 0, 0, 0);
            } else {
                views[i].rootView.layout(i * widthBlock, 0, (i+1) * widthBlock, height);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Each child is measured at exactly half the width, with the parent's height spec
        // unchanged. The row takes the tallest child, so items 180 and 200 high give 200 before
        // resolveSize clamps it to the spec. GONE children are measured too.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        width = resolveSize(width, widthMeasureSpec);
        final int widthBlock = width / VIEWS_COUNT;
        int height = 0;
        for(int i =0; i < VIEWS_COUNT; i++){
            views[i].rootView.measure(MeasureSpec.makeMeasureSpec(widthBlock, MeasureSpec.EXACTLY), heightMeasureSpec);
            height = Math.max(views[i].rootView.getMeasuredHeight(), height);
        }
        
        height = resolveSize(height, heightMeasureSpec);
        setMeasuredDimension(width, height);
    }
}
