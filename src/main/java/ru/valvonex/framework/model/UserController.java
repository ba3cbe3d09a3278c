package ru.valvonex.framework.model;

import android.content.SharedPreferences;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.hippoapp.asyncmvp.core.Presenter;

import ru.valvonex.framework.model.value.User;

/**
 * The signed-in user, kept in the preferences across starts, with the VK token, and the device
 * (Verimatrix) user that paid content is bound to.
 */
public class UserController {

    private static final String PREF_USER = "pref_current_user";
    // The names VkontakteUtils.getAvatar reads the VK session (sid) and user id (mid) under.
    private static final String PREF_VK_TOKEN = "pref_vk_sid";
    private static final String PREF_VK_USER_ID = "pref_vk_mid";

    private static final UserController INSTANCE = new UserController();

    private User currentUser;
    private boolean loaded;
    private volatile User verimatrixUser;

    public static UserController getInstance() {
        return INSTANCE;
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(Presenter.getInst().getApplicationContext());
    }

    public synchronized User getCurrentUser() {
        if (!loaded) {
            loaded = true;
            String saved = prefs().getString(PREF_USER, null);
            if (saved != null) {
                byte[] data = Base64.decode(saved, Base64.DEFAULT);
                Parcel parcel = Parcel.obtain();
                parcel.unmarshall(data, 0, data.length);
                parcel.setDataPosition(0);
                currentUser = User.CREATOR.createFromParcel(parcel);
                parcel.recycle();
            }
        }
        return currentUser;
    }

    public synchronized void setCurrentUser(User user) {
        currentUser = user;
        loaded = true;
        if (user == null) {
            prefs().edit().remove(PREF_USER).apply();
            return;
        }
        Parcel parcel = Parcel.obtain();
        user.writeToParcel(parcel, 0);
        prefs().edit().putString(PREF_USER, Base64.encodeToString(parcel.marshall(), Base64.NO_WRAP)).apply();
        parcel.recycle();
    }

    public int getCurrentUserId() {
        User user = getCurrentUser();
        return user != null ? user.id : 0;
    }

    /**
     * Logs out: forgets the user and the VK token, clears the user's data from the database and
     * tells the views (1010).
     */
    public void resetCurrentUser(ICommonDatabase database) {
        setCurrentUser(null);
        prefs().edit().remove(PREF_VK_TOKEN).remove(PREF_VK_USER_ID).apply();
        database.clearSessionData();
        Presenter.getInst().sendViewMessage(1010);
    }

    public void setCurrentVkToken(String token, String userId) {
        prefs().edit().putString(PREF_VK_TOKEN, token).putString(PREF_VK_USER_ID, userId).apply();
    }

    public String getCurrentToken() {
        return prefs().getString(PREF_VK_TOKEN, null);
    }

    public User getVerimatrixUser() {
        return verimatrixUser;
    }

    public void setVerimatrixUser(User user) {
        verimatrixUser = user;
    }

    /**
     * The signed-in user, or else the device user.
     */
    public User getExistUser() {
        User user = getCurrentUser();
        return user != null ? user : verimatrixUser;
    }
}
