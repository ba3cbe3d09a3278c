/*
 * Shows one artist per row with avatar, name and a like button, plus the loader row from the base
 * class. Tapping like with a user signed in flips the button's shown state and sends the artist to
 * the model layer as a favourite toggle message; otherwise the login fragment opens. The artist
 * reaches the click handler through the button's tag, which is rebound for every position.
 */
package ru.valvonex.music.view.adapter;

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
import ru.valvonex.music.view.widget.AsyncImageView;

public class ArtistsPhoneAdater extends ArtistsAdapter implements View.OnClickListener {

	public ArtistsPhoneAdater(GrandActivity activity) {
		super(activity);
	}
	
	@Override
	public int getItemsCount() {
		return (mData == null)? 0 : mData.size();
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		int viewType = getItemViewType(position);
		// A loader row needs no binding, and its separate view type means only loader views are
		// recycled into it.
		if(viewType == TYPE_LOADER) {
			if(view == null) {
				view = mLayoutInflater.inflate(R.layout.loader, null);
			}
		}
		else {
			TagView tag;
			if(view == null){
	            tag = new TagView();
	            view = mLayoutInflater.inflate(R.layout.item_artist, null);
	            
	            tag.avatarView = (AsyncImageView) view.findViewById(R.id.avatar);
	            tag.titleView = (TextView) view.findViewById(R.id.title);
	            tag.likeButton = (ImageView) view.findViewById(R.id.button_like);
	            // A focusable child in a ListView row keeps the row from getting item clicks, so
	            // the button is made unfocusable to leave the row tappable.
	            tag.likeButton.setFocusable(false);
	            tag.likeButton.setOnClickListener(this);

	            view.setTag(tag);
	        }
			else {             	
	            tag = (TagView) view.getTag();
	        }
			
			Person artist = mData.get(position);
			
			tag.avatarView.setUrl(artist.avatar,null);
			tag.titleView.setText(artist.name);
	        // The click handler reads the artist from this tag, so it must be rebound for each
	        // position.
	        tag.likeButton.setTag(artist);
	        // Mirrors the stored favourite flag on every bind, undoing any flip left on a recycled
	        // row.
	        tag.likeButton.setSelected(artist.isFavorite);
		}
		return view;
	}

	@Override
	public void onClick(View v) {
		final Object tag = v.getTag();
		if((tag != null) && (tag instanceof Person)) {
			toFromFavorite(v, (Person) tag);
		}
	}

	protected void toFromFavorite(final View v, final Person artist) {
		// Only a signed-in user may change favourites.
		User user = UserController.getInstance().getCurrentUser();
        if (user != null) {
        	// The button flips its shown state at once, as each message flips the stored one.
        	// artist.isFavorite itself is not changed here.
        	v.setSelected(!v.isSelected());
        	Presenter.getInst().sendModelMessage(Constants.ARTIST_TO_FROM_FAVORITE, artist);
        } else {
        	this.mActivity.showFragTwo(null, MainActivity.FRAGMENT_LOGIN);
        }
	}
}
