/*
 * Stand-in for the app's server, which cannot be had: the endpoints under /mobileapi/.
 * Users, sessions, channels, favourites, votes and subscriptions live in memory and are built
 * only from what the app sends; catalogue answers come from data.json through Catalog.
 */
package ru.valvonex.stubs.server;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every call first resolves its session to a User, then handle serves catalogue, vote, favourite,
 * channel and playlist routes and passes the rest to handleAccount, which returns null for a route
 * it does not know. All users share the users list, the sessions map (keyed by the random id each
 * User gets when built) and the votes map. Channel ids come from one counter shared by every user.
 * Like and dislike counts are the data.json pair plus one for each stored vote above or below
 * zero.
 */
class Routes {
    static class User {
        int id;
        String session = UUID.randomUUID().toString();
        String email = "";
        String password;
        String nick = "";
        String fbToken;
        String vkMid;
        String deviceId;
        boolean subscribe;
        boolean vkPlaylist;
        final Map<Integer, Channel> channels = new LinkedHashMap<Integer, Channel>();
        final Set<Integer> favourites = new LinkedHashSet<Integer>();
    }

    static class Channel {
        int id;
        String title;
        final List<Integer> videos = new ArrayList<Integer>();
    }

    final Catalog catalog;
    final List<User> users = new ArrayList<User>();
    final Map<String, User> sessions = new HashMap<String, User>();
    final Map<Integer, Map<Integer, Integer>> votes = new HashMap<Integer, Map<Integer, Integer>>();
    final Map<String, String[]> fvod = new HashMap<String, String[]>();
    final List<Map<String, String>> feedback = new ArrayList<Map<String, String>>();
    final List<Map<String, String>> watchHistory = new ArrayList<Map<String, String>>();
    final List<String> tracks = new ArrayList<String>();
    boolean musicOff;
    int nextChannelId = 1;

    Routes(Catalog catalog) throws JSONException {
        this.catalog = catalog;
        this.musicOff = catalog.data.getJSONObject("app").optBoolean("musicOff");
    }

    static JSONObject ok() throws JSONException {
        return new JSONObject().put("ok", 1);
    }

    static JSONObject error(String message) throws JSONException {
        return new JSONObject().put("error", message);
    }

    static JSONObject error(String message, String code) throws JSONException {
        return error(message).put("error_code", code);
    }

    static int toInt(String s, int fallback) {
        try {
            return s == null ? fallback : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    static List<Integer> toInts(List<String> values) {
        List<Integer> list = new ArrayList<Integer>();
        for (String s : values) {
            int n = toInt(s, Integer.MIN_VALUE);
            if (n != Integer.MIN_VALUE) {
                list.add(n);
            }
        }
        return list;
    }

    /** Items from..to of a list, both ends inclusive, as the app pages them. */
    static <T> List<T> slice(List<T> list, MusicServer.Req r) {
        int from = Math.max(0, toInt(r.get("from"), 0));
        int to = Math.min(list.size() - 1, toInt(r.get("to"), list.size() - 1));
        return from > to ? Collections.<T>emptyList() : list.subList(from, to + 1);
    }

    JSONArray videos(List<JSONObject> list) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject v : list) {
            out.put(video(v));
        }
        return out;
    }

    JSONObject video(JSONObject v) throws JSONException {
        JSONArray base = v.optJSONArray("likes");
        int likes = base == null ? 0 : base.optInt(0);
        int dislikes = base == null ? 0 : base.optInt(1);
        Map<Integer, Integer> byUser = votes.get(v.getInt("id"));
        if (byUser != null) {
            for (int vote : byUser.values()) {
                likes += vote > 0 ? 1 : 0;
                dislikes += vote < 0 ? 1 : 0;
            }
        }
        return catalog.video(v, likes, dislikes);
    }

    JSONArray videoIds(List<Integer> ids) throws JSONException {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (int id : ids) {
            if (catalog.videos.containsKey(id)) {
                list.add(catalog.videos.get(id));
            }
        }
        return videos(list);
    }

    JSONArray persons(List<JSONObject> list) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject p : list) {
            out.put(catalog.person(p));
        }
        return out;
    }

    User newUser() {
        User u = new User();
        u.id = users.size() + 1;
        users.add(u);
        sessions.put(u.session, u);
        return u;
    }

    User byEmail(String email) {
        for (User u : users) {
            if (email != null && email.trim().equalsIgnoreCase(u.email)) {
                return u;
            }
        }
        return null;
    }

    JSONObject details(User u) throws JSONException {
        return new JSONObject().put("id", u.id).put("email", u.email)
                .put("avatar", catalog.image("avatar" + u.id)).put("nick", u.nick)
                .put("first_name", u.nick).put("last_name", "")
                .put("join_vk", u.vkMid != null).put("join_fb", u.fbToken != null);
    }

    /** The subscription set for the session, its user's device, or the given device id. */
    String[] subscription(String session, String deviceId) {
        User u = session == null ? null : sessions.get(session);
        String[] found = session == null ? null : fvod.get(session);
        if (found == null && u != null && u.deviceId != null) {
            found = fvod.get(u.deviceId);
        }
        if (found == null && deviceId != null) {
            found = fvod.get(deviceId);
        }
        return found;
    }

    static boolean active(String[] sub) {
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", new Locale("ru"));
            return sub != null && System.currentTimeMillis() < f.parse(sub[1]).getTime();
        } catch (ParseException e) {
            return false;
        }
    }

    Channel channel(User u, String id) {
        return u == null ? null : u.channels.get(toInt(id, -1));
    }

    /** Answers one /mobileapi/ call: a JSONObject, a JSONArray, a plain String or null for 404. */
    Object handle(String route, MusicServer.Req r) throws JSONException {
        User me = sessions.get(r.get("session"));
        Channel ch;
        switch (route) {
            case "promo/v3":
                JSONArray promos = new JSONArray();
                for (JSONObject p : slice(Catalog.objects(catalog.data.getJSONArray("promos")), r)) {
                    promos.put(catalog.promo(p));
                }
                return promos;
            case "categories":
                return catalog.categories();
            case "music/chart":
                return videos(catalog.listed("chart"));
            case "music/novelty":
                return videos(catalog.listed("novelty"));
            case "music/catalogue/by/genre":
                return videos(slice(catalog.filter(toInts(r.all("genre")), Integer.MIN_VALUE,
                        Integer.MAX_VALUE), r));
            case "videos":
                return videos(catalog.filter(toInts(r.all("genre")), toInt(r.get("year_from"), Integer.MIN_VALUE),
                        toInt(r.get("year_to"), Integer.MAX_VALUE)));
            case "persons":
                return persons(slice(catalog.persons(r.all("person_type"), null), r));
            case "persons/search":
                return persons(slice(catalog.persons(r.all("person_type"), r.get("query") == null ? "" : r.get("query")), r));
            case "person/catalogue":
                return new JSONArray().put(new JSONObject().put("id", 1)
                        .put("catalogue", videos(catalog.byPerson(toInt(r.get("id"), -1)))));
            case "search":
                return videos(slice(catalog.search(r.get("query")), r));
            case "autocomplete":
                return autocomplete(r.get("query"));
            case "videoinfo":
                JSONObject v = catalog.videos.get(toInt(r.get("id"), -1));
                return v == null ? error("content not found") : video(v);
            case "gravity/get/recommendation":
                return new JSONObject().put("content", videos(catalog.related(toInt(r.get("CurrentB2bItemId"), -1),
                        toInt(r.get("numberLimit"), 20))));
            case "music/vote":
                return vote(r, me);
            case "music/user/artists/favourite":
                List<JSONObject> favs = new ArrayList<JSONObject>();
                for (int id : me == null ? Collections.<Integer>emptySet() : me.favourites) {
                    favs.add(catalog.persons.get(id));
                }
                return persons(favs);
            case "music/user/artists/favourite/add":
            case "music/user/artists/favourite/remove":
                int personId = toInt(r.get("person_id"), -1);
                if (me == null || !catalog.persons.containsKey(personId)) {
                    return error(me == null ? "session not found" : "person not found");
                }
                if (route.endsWith("add")) {
                    me.favourites.add(personId);
                } else {
                    me.favourites.remove(personId);
                }
                return ok();
            case "music/user/channels":
                JSONArray channels = new JSONArray();
                for (Channel c : me == null ? Collections.<Channel>emptyList() : me.channels.values()) {
                    JSONObject first = c.videos.isEmpty() ? null : catalog.videos.get(c.videos.get(0));
                    channels.put(new JSONObject().put("id", c.id).put("title", c.title)
                            .put("videos_count", c.videos.size()).put("videos", new JSONArray(c.videos))
                            .put("image", first == null ? "" : catalog.image(first.optString("image", "v" + first.getInt("id")))));
                }
                return channels;
            case "music/user/channel":
                ch = channel(me, r.get("id"));
                return ch == null ? error("channel not found") : videoIds(ch.videos);
            case "music/user/channel/add":
                String title = r.get("title");
                if (me == null || title == null || title.trim().isEmpty()) {
                    return error(me == null ? "session not found" : "empty title");
                }
                ch = new Channel();
                ch.id = nextChannelId++;
                ch.title = title;
                addVideos(ch, r.all("video_id"));
                me.channels.put(ch.id, ch);
                return new JSONObject().put("channel_id", ch.id);
            case "music/user/channel/addvideo":
            case "music/user/channel/deletevideo":
                ch = channel(me, r.get("channel_id"));
                if (ch == null) {
                    return error("channel not found");
                }
                if (route.endsWith("addvideo")) {
                    addVideos(ch, r.all("video_id"));
                } else {
                    ch.videos.removeAll(toInts(r.all("video_id")));
                }
                return ok();
            case "music/user/channel/delete":
                ch = channel(me, r.get("id"));
                if (ch == null) {
                    return error("channel not found");
                }
                me.channels.remove(ch.id);
                return ok();
            case "music/user/autoplaylist/add":
                if (me == null || r.get("access_token") == null) {
                    return "-1";
                }
                me.vkPlaylist = true;
                return String.valueOf(catalog.listed("vk_playlist").size());
            case "music/user/autoplaylist":
                JSONArray auto = new JSONArray();
                if (me != null && me.vkPlaylist) {
                    auto.put(new JSONObject().put("type", "vk").put("videos", videos(catalog.listed("vk_playlist"))));
                }
                return auto;
            default:
                return handleAccount(route, r, me);
        }
    }

    void addVideos(Channel ch, List<String> ids) {
        for (int id : toInts(ids)) {
            if (catalog.videos.containsKey(id) && !ch.videos.contains(id)) {
                ch.videos.add(id);
            }
        }
    }

    JSONArray autocomplete(String query) throws JSONException {
        JSONArray out = new JSONArray();
        if (query == null || query.trim().isEmpty()) {
            return out;
        }
        for (JSONObject v : catalog.videos.values()) {
            if (Catalog.contains(v.getString("title"), query) && out.length() < 10) {
                out.put(new JSONObject().put("id", v.getInt("id")).put("title", v.getString("title")).put("kind", "video"));
            }
        }
        for (JSONObject p : catalog.persons(Collections.<String>emptyList(), query)) {
            if (out.length() < 10) {
                out.put(new JSONObject().put("id", p.getInt("id")).put("title", p.getString("name")).put("kind", "person"));
            }
        }
        return out;
    }

    JSONObject vote(MusicServer.Req r, User me) throws JSONException {
        JSONObject v = catalog.videos.get(toInt(r.get("id"), -1));
        if (v == null) {
            return error("content not found");
        }
        if (r.get("vote") != null) {
            if (me == null) {
                return error("session not found");
            }
            Map<Integer, Integer> byUser = votes.get(v.getInt("id"));
            if (byUser == null) {
                byUser = new HashMap<Integer, Integer>();
                votes.put(v.getInt("id"), byUser);
            }
            byUser.put(me.id, Integer.signum(toInt(r.get("vote"), 0)));
        }
        JSONArray likes = video(v).getJSONArray("music_likes");
        Map<Integer, Integer> byUser = votes.get(v.getInt("id"));
        Integer mine = me == null || byUser == null ? null : byUser.get(me.id);
        return new JSONObject().put("likes", likes.getInt(0)).put("dislikes", likes.getInt(1))
                .put("me", mine == null ? 0 : mine);
    }

    /** Sign-in, profile, subscription, ads, player and statistics calls. */
    Object handleAccount(String route, MusicServer.Req r, User me) throws JSONException {
        User u;
        switch (route) {
            case "user/register":
                String email = r.get("email") == null ? "" : r.get("email").trim();
                if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                    return error("invalid email", "104");
                }
                if (byEmail(email) != null) {
                    return error("user already exists", "105");
                }
                if (r.get("password") == null || r.get("password").length() < 4) {
                    return error("password is too short", "108");
                }
                u = newUser();
                u.email = email;
                u.password = r.get("password");
                u.nick = email.substring(0, email.indexOf('@'));
                u.subscribe = "true".equals(r.get("subscribe")) || "1".equals(r.get("subscribe"));
                return new JSONObject().put("session", u.session);
            case "user/login":
                u = byEmail(r.get("email"));
                if (u == null || u.password == null || !u.password.equals(r.get("password"))) {
                    return error("user not found", "404");
                }
                return new JSONObject().put("session", u.session);
            case "user/login/facebook":
            case "user/login/vkontakte":
                boolean fb = route.endsWith("facebook");
                String key = r.get(fb ? "access_token" : "mid");
                if (key == null || key.isEmpty()) {
                    return error(fb ? "no access_token" : "no mid", "400");
                }
                u = null;
                for (User x : users) {
                    u = key.equals(fb ? x.fbToken : x.vkMid) ? x : u;
                }
                if (u == null) {
                    u = newUser();
                    u.nick = (fb ? "fb" : "vk") + u.id;
                }
                if (fb) {
                    u.fbToken = key;
                } else {
                    u.vkMid = key;
                }
                return new JSONObject().put("session", u.session);
            case "user/merge":
                u = sessions.get(r.get("session2"));
                if (me == null || u == null) {
                    return error("session not found");
                }
                if (u != me) {
                    me.channels.putAll(u.channels);
                    u.channels.clear();
                    me.favourites.addAll(u.favourites);
                    u.favourites.clear();
                    me.vkPlaylist |= u.vkPlaylist;
                }
                return ok();
            case "user/verimatrix/merge":
                return me == null || r.get("verimatrix_session") == null ? error("session not found") : ok();
            case "user/device":
                String device = r.get("device_id");
                if (device == null || device.isEmpty()) {
                    return error("no device_id");
                }
                u = null;
                for (User x : users) {
                    u = device.equals(x.deviceId) ? x : u;
                }
                if (u == null) {
                    u = newUser();
                    u.deviceId = device;
                    u.nick = "device" + u.id;
                }
                return new JSONObject().put("session", u.session).put("details", details(u));
            case "user/info":
                return me == null ? error("session not found") : new JSONObject().put("details", details(me));
            case "user/reset/password":
                return byEmail(r.get("email")) == null ? error("user not found") : ok();
            case "user/watchhistory":
                if (me == null) {
                    return error("session not found");
                }
                watchHistory.add(r.flat("session", "id", "watch_time"));
                return ok();
            case "appinfo":
                JSONObject app = new JSONObject(catalog.data.getJSONObject("app").toString());
                return app.put("musicOff", musicOff);
            case "billing/products":
                return new JSONObject().put("product_list", catalog.data.getJSONArray("products"));
            case "billing/fvod":
                String[] sub = subscription(r.get("session"), r.get("device_id"));
                if (sub == null) {
                    return new JSONObject();
                }
                JSONObject f = new JSONObject(catalog.data.getJSONObject("fvod").toString());
                return f.put("from", sub[0]).put("to", sub[1]);
            case "adv":
                String type = r.get("type") == null ? "preroll" : r.get("type");
                JSONArray avds = new JSONArray();
                boolean paid = active(subscription(r.get("session"), r.get("uid") != null ? r.get("uid") : r.get("device_id")));
                for (JSONObject a : Catalog.objects(catalog.data.getJSONArray("ads"))) {
                    if (!paid && type.equals(a.getString("type"))) {
                        avds.put(catalog.ad(a));
                    }
                }
                return new JSONObject().put("type", type).put("avds", avds);
            case "light":
                return light(r.body);
            case "support":
                if (r.get("text") == null || r.get("text").trim().isEmpty()) {
                    return error("empty");
                }
                feedback.add(r.flat("name", "email", "subject", "text", "uid"));
                return ok();
            case "groot/track":
                if (r.body.trim().isEmpty()) {
                    return error("empty");
                }
                tracks.add(r.body);
                return ok();
            default:
                return null;
        }
    }

    /** The JSON-RPC call that gives a video's stream files: da.content.get(contentId, context). */
    JSONObject light(String body) throws JSONException {
        JSONObject call;
        try {
            call = new JSONObject(body);
        } catch (JSONException e) {
            return new JSONObject().put("error", new JSONObject().put("code", -32700).put("message", "parse error"));
        }
        JSONObject out = new JSONObject().put("id", call.opt("id") == null ? JSONObject.NULL : call.opt("id"));
        if (!"da.content.get".equals(call.optString("method"))) {
            return out.put("error", new JSONObject().put("code", -32601).put("message", "method not found"));
        }
        JSONArray params = call.optJSONArray("params");
        JSONObject v = params == null ? null : catalog.videos.get(params.optInt(0, -1));
        if (v == null) {
            return out.put("error", new JSONObject().put("code", 404).put("message", "content not found"));
        }
        return out.put("result", catalog.videoFull(v));
    }
}
