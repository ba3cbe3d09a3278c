/*
 * Stand-in for the app's server, which cannot be had: the catalogue part.
 * Reads data.json and turns its videos, artists, genres, promos and ads into the JSON the app reads.
 */
package ru.valvonex.stubs.server;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Catalog {
    final JSONObject data;
    final String base;
    final Map<Integer, JSONObject> videos = new LinkedHashMap<Integer, JSONObject>();
    final Map<Integer, JSONObject> persons = new LinkedHashMap<Integer, JSONObject>();
    final Map<Integer, String> genres = new LinkedHashMap<Integer, String>();

    Catalog(String json, String base) throws JSONException {
        this.data = new JSONObject(json);
        this.base = base;
        for (JSONObject v : objects(data.getJSONArray("videos"))) {
            videos.put(v.getInt("id"), v);
        }
        for (JSONObject p : objects(data.getJSONArray("persons"))) {
            persons.put(p.getInt("id"), p);
        }
        for (JSONObject g : objects(data.getJSONArray("genres"))) {
            genres.put(g.getInt("id"), g.getString("title"));
        }
    }

    static List<JSONObject> objects(JSONArray array) throws JSONException {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.getJSONObject(i));
        }
        return list;
    }

    static List<Integer> ints(JSONArray array) throws JSONException {
        List<Integer> list = new ArrayList<Integer>();
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.getInt(i));
        }
        return list;
    }

    String image(String name) {
        return base + "img/" + name + ".png";
    }

    static JSONArray pathList(String url) throws JSONException {
        return new JSONArray().put(new JSONObject().put("path", url));
    }

    /** One video in the shape of the app's MusicInfo, with likes given by the caller. */
    JSONObject video(JSONObject v, int likes, int dislikes) throws JSONException {
        int duration = v.getInt("duration");
        String img = image(v.optString("image", "v" + v.getInt("id")));
        JSONArray names = new JSONArray();
        JSONArray artists = new JSONArray();
        for (int pid : ints(v.optJSONArray("artists"))) {
            JSONObject p = persons.get(pid);
            if (p == null) {
                continue;
            }
            names.put(p.getString("name"));
            artists.put(new JSONObject().put("id", pid).put("name", p.getString("name"))
                    .put("extra_info", p.optInt("type") == 16 ? "соавтор" : ""));
        }
        return new JSONObject().put("id", v.getInt("id")).put("title", v.getString("title")).put("kind", 0)
                .put("content_paid_type", v.optString("paid_type", "AVOD")).put("year", v.optInt("year"))
                .put("duration", String.valueOf(duration)).put("duration_minutes", (duration + 59) / 60)
                .put("genres", v.getJSONArray("genres")).put("categories", new JSONArray().put(1))
                .put("country", v.optString("country")).put("description", v.optString("description", ""))
                .put("artists", names).put("music_artists", artists)
                .put("thumb_originals", pathList(img)).put("poster_originals", pathList(img))
                .put("thumbnails", pathList(img)).put("music_likes", new JSONArray().put(likes).put(dislikes))
                .put("restrict", v.optInt("restrict", 0)).put("unavailable_on_current_subsite", false);
    }

    int videoCount(int personId) throws JSONException {
        int n = 0;
        for (JSONObject v : videos.values()) {
            n += ints(v.optJSONArray("artists")).contains(personId) ? 1 : 0;
        }
        return n;
    }

    JSONObject person(JSONObject p) throws JSONException {
        int id = p.getInt("id");
        return new JSONObject().put("id", id).put("name", p.getString("name"))
                .put("eng_title", p.optString("eng")).put("gen_title", p.optString("gen"))
                .put("video_count", videoCount(id))
                .put("portrait", new JSONObject().put("path", image(p.optString("image", "p" + id))));
    }

    /** Persons whose type is one of types (all when types is empty) and whose names hold query. */
    List<JSONObject> persons(List<String> types, String query) throws JSONException {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject p : persons.values()) {
            boolean typeOk = types.isEmpty() || types.contains(String.valueOf(p.optInt("type", 1)));
            if (typeOk && (query == null || contains(p.getString("name"), query)
                    || contains(p.optString("eng"), query))) {
                list.add(p);
            }
        }
        return list;
    }

    static boolean contains(String text, String query) {
        return text.toLowerCase(Locale.ROOT).contains(query.trim().toLowerCase(Locale.ROOT));
    }

    /** Videos whose title or an artist's name holds the query, case-insensitive. */
    List<JSONObject> search(String query) throws JSONException {
        List<JSONObject> list = new ArrayList<JSONObject>();
        if (query == null || query.trim().isEmpty()) {
            return list;
        }
        for (JSONObject v : videos.values()) {
            boolean hit = contains(v.getString("title"), query);
            for (int pid : ints(v.optJSONArray("artists"))) {
                JSONObject p = persons.get(pid);
                hit = hit || p != null && (contains(p.getString("name"), query) || contains(p.optString("eng"), query));
            }
            if (hit) {
                list.add(v);
            }
        }
        return list;
    }

    /** Videos having any of the genres (all when none given) with year in [yearFrom, yearTo]. */
    List<JSONObject> filter(List<Integer> genreIds, int yearFrom, int yearTo) throws JSONException {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject v : videos.values()) {
            boolean genreOk = genreIds.isEmpty();
            for (int g : ints(v.getJSONArray("genres"))) {
                genreOk = genreOk || genreIds.contains(g);
            }
            int year = v.optInt("year");
            if (genreOk && year >= yearFrom && year <= yearTo) {
                list.add(v);
            }
        }
        return list;
    }

    List<JSONObject> byPerson(int personId) throws JSONException {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject v : videos.values()) {
            if (ints(v.optJSONArray("artists")).contains(personId)) {
                list.add(v);
            }
        }
        return list;
    }

    /** Videos sharing a genre with the given one, the given one left out. */
    List<JSONObject> related(int id, int limit) throws JSONException {
        List<JSONObject> list = new ArrayList<JSONObject>();
        JSONObject self = videos.get(id);
        if (self == null) {
            return list;
        }
        for (JSONObject v : filter(ints(self.getJSONArray("genres")), Integer.MIN_VALUE, Integer.MAX_VALUE)) {
            if (v.getInt("id") != id && list.size() < limit) {
                list.add(v);
            }
        }
        return list;
    }

    List<JSONObject> listed(String key) throws JSONException {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (int id : ints(data.optJSONArray(key))) {
            if (videos.containsKey(id)) {
                list.add(videos.get(id));
            }
        }
        return list;
    }

    JSONArray categories() throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject c : objects(data.getJSONArray("categories"))) {
            JSONArray gs = new JSONArray();
            for (int g : ints(c.getJSONArray("genres"))) {
                gs.put(new JSONObject().put("id", g).put("title", genres.get(g)));
            }
            out.put(new JSONObject().put("id", c.getInt("id")).put("title", c.getString("title")).put("genres", gs));
        }
        return out;
    }

    JSONObject promo(JSONObject p) throws JSONException {
        int id = p.getInt("id");
        JSONObject image = new JSONObject().put("path", image(p.optString("image", "promo" + id)));
        return new JSONObject().put("id", String.valueOf(id)).put("content_id", String.valueOf(p.optInt("video")))
                .put("kind", 0).put("content_paid_type", "AVOD").put("weight", 100 - id)
                .put("title", p.getString("title")).put("text", p.optString("text"))
                .put("link", p.has("link") ? base + "click/promo" + id + "?to=" + p.getString("link") : "")
                .put("mobile_promo_type_id", p.optInt("type", 1)).put("restrict", 0)
                .put("px_audit", new JSONArray().put(base + "pixel/promo/" + id))
                .put("images", new JSONObject().put("1024x449", image));
    }

    JSONObject ad(JSONObject a) throws JSONException {
        int id = a.getInt("id");
        JSONArray files = new JSONArray().put(new JSONObject()
                .put("url", base + "files/adv-" + id + "-MP4-lo.mp4").put("content_format", "MP4-lo"));
        String[] keys = {"campaign_id", "order_id", "duration", "can_skip", "show_move_adv_site", "save_show"};
        JSONObject out = new JSONObject().put("id", id);
        for (String key : keys) {
            out.put(key, a.optInt(key));
        }
        return out.put("type", a.getString("type")).put("title", a.optString("title"))
                .put("link", base + "click/" + id).put("content_type", "mp4").put("files", files)
                .put("px_audit", new JSONArray().put(base + "pixel/adv/" + id));
    }

    /** The player's view of a video: stream files, midroll points and marks. */
    JSONObject videoFull(JSONObject v) throws JSONException {
        int id = v.getInt("id");
        int duration = v.getInt("duration");
        JSONObject player = data.optJSONObject("player");
        int tail = player == null ? 0 : player.optInt("credits_tail");
        JSONArray files = new JSONArray();
        JSONArray formats = v.has("formats") ? v.getJSONArray("formats") : data.getJSONArray("formats");
        for (int i = 0; i < formats.length(); i++) {
            String f = formats.getString(i);
            files.put(new JSONObject().put("url", base + "files/" + id + "-" + f + ".mp4").put("content_format", f));
        }
        JSONArray midroll = v.has("midroll") ? v.getJSONArray("midroll") : new JSONArray().put(duration / 2);
        return new JSONObject().put("id", id).put("compilation_id", 0).put("title", v.getString("title"))
                .put("duration", duration).put("files", files).put("preview", new JSONArray()).put("midroll", midroll)
                .put("percent_to_mark", player == null ? 90 : player.optInt("percent_to_mark", 90))
                .put("credits_begin_time", Math.max(0, duration - tail)).put("max_pauserolls", 1)
                .put("genry_ids", v.getJSONArray("genres")).put("category_ids", new JSONArray().put(1));
    }

    /** A solid-colour PNG whose colour follows the name; made here, nothing is fetched. */
    static byte[] png(String name, int width, int height) throws IOException {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((name.hashCode() & 0xff) / 255f, 0.5f, 0.8f);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                img.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** Placeholder video bytes: an MP4 'ftyp' box followed by a 'free' box, size bytes in all. */
    static byte[] placeholderMp4(int size) {
        byte[] b = new byte[size];
        byte[] head = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0,
            'i', 's', 'o', 'm', 'm', 'p', '4', '1'};
        System.arraycopy(head, 0, b, 0, head.length);
        byte[] free = {0, 0, 0, 0, 'f', 'r', 'e', 'e'};
        for (int i = 0; i < 4; i++) {
            free[i] = (byte) ((size - head.length) >>> (24 - 8 * i));
        }
        System.arraycopy(free, 0, b, head.length, free.length);
        return b;
    }
}
