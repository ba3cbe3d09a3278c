/*
 * Fills the user's fields from a JSON object one key at a time, and the JSON constructor leaves
 * session unset. getUserName then derives a display name from whichever name fields are present.
 */
package ru.valvonex.framework.model.value;

import android.text.TextUtils;

import org.json.JSONObject;

import ru.valvonex.framework.model.GrandValue;
import ru.valvonex.framework.model.Value;

/**
 * The signed-in user, from the "details" object of user/info. The session is set by the caller.
 */
public class User extends GrandValue {

    @Value(key = "id")
    public int id;

    @Value
    public String session;

    @Value(key = "email")
    public String email;

    @Value(key = "avatar")
    public String avatar;

    @Value(key = "nick")
    public String nick;

    @Value(key = "first_name")
    public String firstName;

    @Value(key = "last_name")
    public String lastName;

    @Value(key = "join_vk")
    public boolean joinVk;

    @Value(key = "join_fb")
    public boolean joinFb;

    public static final BaseCreator<User> CREATOR = getCreator(User.class);

    public User() {
    }

    public User(JSONObject json) {
        id = json.optInt("id");
        email = jsonOptString(json, "email");
        avatar = jsonOptString(json, "avatar");
        nick = jsonOptString(json, "nick");
        firstName = jsonOptString(json, "first_name");
        lastName = jsonOptString(json, "last_name");
        // join_vk may arrive as a number or a boolean. optInt returns the number when there is
        // one, and otherwise the fallback, which is 1 for true and 0 for false. For example, 2
        // gives true and false gives false.
        joinVk = json.optInt("join_vk", json.optBoolean("join_vk") ? 1 : 0) != 0;
        joinFb = json.optInt("join_fb", json.optBoolean("join_fb") ? 1 : 0) != 0;
    }

    /**
     * First and last name when known, else the nick, else the e-mail.
     */
    public String getUserName() {
        // Missing parts become empty and trim drops the joining space. So firstName "Ann" with no
        // last name gives "Ann", and with both missing the name is empty and falls through to
        // nick.
        String name = ((firstName != null ? firstName : "") + " " + (lastName != null ? lastName : "")).trim();
        if (!TextUtils.isEmpty(name)) {
            return name;
        }
        return !TextUtils.isEmpty(nick) ? nick : email;
    }
}
