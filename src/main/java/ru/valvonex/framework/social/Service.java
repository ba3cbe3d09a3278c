package ru.valvonex.framework.social;

/**
 * A social service the user signed in to, with what its sign-in gave: the token and the user's
 * id there (mid) with the session (sid) that the app's server logs in with.
 */
public class Service {
    public final int id;
    public String userId;
    public String mid;
    public String sid;
    private String token;

    public Service(int id) {
        this.id = id;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
