/*
 * A menu row showing a user's name and avatar. setUser copies both values out of a User. getView
 * binds them into item_menu_user and highlights the row when this item is fragmentMenu's
 * selectedItem. The constructor sets attachedFragment to the profile fragment id.
 */
package ru.valvonex.music.view.widget;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import ru.valvonex.framework.model.value.User;
import ru.valvonex.music.R;
import ru.valvonex.music.view.MainActivity;
import ru.valvonex.music.view.fragment.FragmentMenu;

public class MenuItemProfile extends MenuItem{

    private String mUsername;
    private String mAvatar;
    /**
     * Kept here because the no-argument superclass constructor leaves menuFragment unset.
     */
    private FragmentMenu fragmentMenu;

    public MenuItemProfile(FragmentMenu fragmentMenu){
        this.fragmentMenu = fragmentMenu;
        attachedFragment = MainActivity.FRAGMENT_PROFILE;
    }

    public void setUser(User user){
        // A null user clears both fields, so getView shows an empty name and hides the avatar.
        mUsername = user != null ? user.getUserName() : null;
        mAvatar = user != null ? user.avatar : null;
    }

    @Override
    public int getType(){
        return MenuItem.TYPE_USER;
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView) {
        UserTag tag;
        View view = convertView;
        if (null == view) {
            view = inflater.inflate(R.layout.item_menu_user, null);

            tag = new UserTag();
            tag.avatar = (AsyncImageView) view.findViewById(R.id.avatar);
            tag.userName = (TextView) view.findViewById(R.id.username);

            view.setTag(tag);
        } else {
            tag = (UserTag) view.getTag();
        }

        view.setBackgroundResource(this == fragmentMenu.selectedItem ? R.drawable.main_menu_selector : android.R.color.transparent);

        tag.userName.setText(mUsername);
        // Visibility is set on every bind so a recycled row never keeps showing an earlier avatar.
        // The URL is loaded only when one is present.
        tag.avatar.setVisibility(mAvatar == null ? View.GONE : View.VISIBLE);
        if (mAvatar != null) {
            tag.avatar.setUrl(mAvatar, null);
        }

        return view;
    }




    class UserTag{
        AsyncImageView avatar;
        TextView userName;
    }
}
