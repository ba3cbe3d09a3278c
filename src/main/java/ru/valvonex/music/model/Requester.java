/*
 * Static gateway between the app and the mobile API for music content, accounts, likes, artists
 * and user channels. Most read methods build a parameter set, look in a local cache with a fixed
 * maximum age, and go to the network only when the cache gives nothing back. Fresh JSON is then
 * parsed into model values and written back under the same URL and parameters. User-scoped calls
 * take the session from UserController's current user, and Database.getInstance() holds the cache,
 * channel, favorite and download records that the methods share. Each MusicInfo built here passes
 * through checkIfDownloaded, so its downloaded flag matches the files actually on disk.
 */
package ru.valvonex.music.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.valvonex.framework.model.BaseRequester;
import ru.valvonex.framework.model.GrandValue;
import ru.valvonex.framework.model.RequestBuilder;
import ru.valvonex.framework.model.UserController;
import ru.valvonex.framework.model.value.Category;
import ru.valvonex.framework.model.value.Promo;
import ru.valvonex.framework.model.value.User;
import ru.valvonex.framework.model.value.Video;
import ru.valvonex.framework.utils.BaseUtils;
import ru.valvonex.framework.utils.L;
import ru.valvonex.music.model.download.DownloadInfo;
import ru.valvonex.music.model.value.AutoCompleteItem;
import ru.valvonex.music.model.value.Channel;
import ru.valvonex.music.model.value.Likes;
import ru.valvonex.music.model.value.MusicInfo;
import ru.valvonex.music.model.value.Person;
import ru.valvonex.music.model.value.UserChannel;
import ru.valvonex.music.utils.Constants;

public class Requester {

    /**
     * Chooses the tablet or phone version constant from Constants, depending on
     * BaseUtils.isTablet().
     */
    public static int getVersion() {
        return BaseUtils.isTablet() ? Constants.APPLICATION_VERSION_TABLET : Constants.APPLICATION_VERSION_PHONE;
    }

    /**
     * Category code sent with genre and search requests to limit results to music.
     */
    private static final int CATEGORY_MUSIC = 1;

    /**
     * Person type codes. In getByArtist they pick which role groups are kept, and getArtists and
     * searchArtists send them as filters.
     */
    private static final int PERSONS_TYPE_PERFMOMER = 1;
    private static final int PERSONS_TYPE_COAUTHOR = 16;

    /**
     * Keyword used for setting paid type
     */
    public static final String PARAM_PAID_TYPE = "paid_type";
    /**
     * Keyword used for setting subsite information
     */
    public static final String PARAM_SUBSITE = "subsite";

    /**
     * endpoint used for general info about user
     */
    public static final String URL_USER_INFO = "https://www.valvonex.ru/mobileapi/user/info/";

    /**
     * Value of paid type avod
     */
    public static final String AVOD = "AVOD";
    /**
     * Value of paid type svod
     */
    public static final String SVOD = "SVOD";
    /**
     * Value of paid type tvod
     */
    public static final String TVOD = "TVOD";

    /**
     * Parameter used for setting app version
     */
    public static final String PARAM_APP_VERSION = "app_version";
    public static final String PARAM_FROM = "from";
    public static final String PARAM_TO = "to";
    public static final String PARAM_QUERY = "query";
    public static final String PARAM_NUMBER_LIMIT = "numberLimit";
    public static final String PARAM_CATEOGRY = "cateogry";
    public static final String PARAM_GENRE = "genre";
    public static final String PARAM_CHANNEL_ID = "channel_id";
    public static final String PARAM_SESSION = "session";
    public static final String PARAM_ACCESS_TOKEN = "access_token";
    public static final String PARAM_ID = "id";
    public static final String PARAM_PASSWORD = "password";
    public static final String PARAM_PERSON_ID = "person_id";
    public static final String PARAM_PERSON_TYPE = "person_type";
    public static final String PARAM_TITLE = "title";
    public static final String PARAM_SORT = "sort";
    public static final String PARAM_YEAR_FROM = "year_from";
    public static final String PARAM_YEAR_TO = "year_to";
    public static final String PARAM_VOTE = "vote";
    public static final String PARAM_VIDEO_ID = "video_id";
    public static final String PARAM_EMAIL = "email";
    public static final String PARAM_SUBSCRIBE = "subscribe";
    public static final String PARAM_B2B_ID = "CurrentB2bItemId";
    public static final String PARAM_USER_ID = "userId";
    /**
     * Durations in milliseconds, used as cache maximum ages. HOUR is 3,600,000 and MIN is 60,000.
     */
    public static final long HOUR = 1000 * 60 * 60;
    /**
     * 86,400,000 ms, the default cache age for most reads. The product still fits in int before it
     * is widened to long.
     */
    public static final long DAY = 1000 * 60 * 60 * 24;
    public static final long MIN = 1000 * 60;

    public static final String SORT_WEIGHT = "music_weight";
    public static final String BASE_URL = "http://www.valvonex.ru/mobileapi/";
    public static final String BASE_URL_S = "https://www.valvonex.ru/mobileapi/";
    public static final String BASE_URL_MUSIC = BASE_URL_S + "music/";
    public static final String URL_AUTOCOMPLETE = BASE_URL + "autocomplete/";
    public static final String URL_CATALOGUE_GENRE = BASE_URL_MUSIC + "catalogue/by/genre";
    public static final String URL_CATALOGUE_PERSON = BASE_URL + "person/catalogue/";
    public static final String URL_SUPPORT = BASE_URL + "support/";
    public static final String URL_SPECIAL_CHANNELS = BASE_URL_MUSIC + "user/autoplaylist/";
    public static final String URL_USER_CHANNELS = BASE_URL_MUSIC + "user/channels/";
    public static final String URL_CHANNEL = BASE_URL_MUSIC + "user/channel/";
    public static final String URL_DELETE_VIDEO_FROM_CHANNEL = BASE_URL_MUSIC + "user/channel/deletevideo/";
    public static final String URL_ARTIST_FROM_FAVORITE = BASE_URL_MUSIC + "user/artists/favourite/remove/";
    public static final String URL_ARTISTS_FAVORITE = BASE_URL_MUSIC + "user/artists/favourite/";
    public static final String URL_VIDEOS = BASE_URL + "videos/";
    public static final String URL_ADD_VIDEO_TO_CHANNEL = BASE_URL_MUSIC + "user/channel/addvideo/";
    public static final String URL_ADD_CHANNEL = BASE_URL_MUSIC + "user/channel/add/";
    public static final String URL_CATEGORIES = BASE_URL + "categories/";
    public static final String URL_PROMO = BASE_URL + "promo/v3/";
    public static final String URL_NOVELTY = BASE_URL_MUSIC + "novelty/";
    public static final String URL_CHART = BASE_URL_MUSIC + "chart/";
    public static final String URL_REGISTER = BASE_URL_S + "user/register";
    public static final String URL_RESTORE_PASSWORD = BASE_URL_S + "user/reset/password";
    public static final String URL_LOGIN = BASE_URL_S + "user/login/";
    public static final String URL_LOGIN_FACEBOOK = BASE_URL_S + "user/login/facebook/";
    public static final String URL_LOGIN_VKONTAKTE = BASE_URL_S + "user/login/vkontakte/";
    public static final String URL_MERGE = BASE_URL_S + "user/merge/";
    public static final String PARAM_MID = "mid";
    public static final String PARAM_SID = "sid";
    public static final String PARAM_SESSION_2 = "session2";
    public static final String URL_ARTISTS = BASE_URL + "persons/";
    public static final String URL_VIDEO_LIKES = BASE_URL_MUSIC + "vote/";
    public static final String URL_DELETE_CHANNEL = BASE_URL_MUSIC + "user/channel/delete/";
    public static final String URL_VIDEO_INFO = BASE_URL + "videoinfo/";
    public static final String URL_GRAVITY_RELATED = BASE_URL + "gravity/get/recommendation/";
    public static final String URL_ADD_AUTOPLAYLIST = BASE_URL_MUSIC + "user/autoplaylist/add";
    public static final String URL_SEARCH = BASE_URL + "/search/";
    public static final String URL_ARTISTS_SEARCH = BASE_URL + "/persons/search/";


    /**
     * Returns details for one content id, from a parcel cached up to DAY old or else from the
     * video info endpoint. Network failures and JSON errors propagate to the caller.
     */
    public static MusicInfo getContentInfo(int id) throws JSONException, IOException {
        CommonRequestBuilder builder = new CommonRequestBuilder(true);
        builder.putParametr(PARAM_ID, id);
        MusicInfo contentInfo;
        // A non-null parcel means a cache hit, and it is rebuilt through the Parcel overload so
        // the download flag is refreshed.
        final Parcel dataFromCache = BaseRequester.getDataFromCache(URL_VIDEO_INFO, builder, DAY, Database.getInstance());
        if (dataFromCache != null) {
            contentInfo = createMusicInfo(dataFromCache);
        } else {
            // On a miss, the parsed result is saved so that later calls within DAY skip the
            // network.
            JSONObject object = BaseRequester.requestObject(URL_VIDEO_INFO, builder);
            contentInfo = createMusicInfo(object);
            BaseRequester.saveDataToCache(URL_VIDEO_INFO, builder, contentInfo, Database.getInstance());
        }
        return contentInfo;
    }

    /**
     * Returns up to limit recommendations related to contentId. Cached arrays are accepted for DAY
     * / 2, which is 43,200,000 ms or 12 hours.
     */
    public static MusicInfo[] getVideoRelated(int contentId, int limit) throws JSONException, IOException {
        CommonRequestBuilder builder = new CommonRequestBuilder(true);
        builder.putParametr(PARAM_B2B_ID, contentId);
        builder.putParametr(PARAM_NUMBER_LIMIT, limit);
        // The user id is only added when someone is logged in, so anonymous and logged-in calls
        // send different parameter sets.
        if (UserController.getInstance().getCurrentUser() != null)
            builder.putParametr(PARAM_USER_ID, UserController.getInstance().getCurrentUser().id);
        MusicInfo[] infos = BaseRequester.getDataArrayFromCache(URL_GRAVITY_RELATED, builder, Video.class.getClassLoader(), DAY / 2, Database.getInstance(), MusicInfo.class);
        if (infos == null) {
            // Any failure in the request or the parsing, including IOException, is swallowed and
            // gives an empty array, and nothing is cached. Only errors from the cache lookup
            // itself reach the caller.
            try {
                String data = BaseRequester.requestGetString(URL_GRAVITY_RELATED, builder);
                JSONObject object = new JSONObject(data);
                JSONArray array = object.getJSONArray("content");
                infos = new MusicInfo[array.length()];
                for (int i = 0; i < infos.length; i++)
                    infos[i] = createMusicInfo(array.getJSONObject(i));
                BaseRequester.saveDataArrayToCache(URL_GRAVITY_RELATED, builder, infos, Database.getInstance());
            } catch (Exception e) {
                e.printStackTrace();
                infos = new MusicInfo[]{};
            }
        }
        return infos;
    }

    /**
     * Posts the registration form. Returns the new account's User when the answer carries a
     * session, and null when the session is empty.
     */
    public static User register(String login, String password, boolean isSubscribe) throws IOException, JSONException, RegistrationExeption {
        CommonRequestBuilder builder = new CommonRequestBuilder(true);
        builder.putParametr(PARAM_EMAIL, login);
        builder.putParametr(PARAM_PASSWORD, password);
        builder.putParametr(PARAM_SUBSCRIBE, isSubscribe);

        String data = BaseRequester.requestPost(URL_REGISTER, builder);
        JSONObject object = new JSONObject(data);
        // A numeric error_code such as "3" raises RegistrationExeption(3), which is not caught
        // here. A non-numeric code is ignored, and the method goes on to read the session.
        try {
            String errcode = object.optString("error_code");
            if (!TextUtils.isEmpty(errcode))
                throw new RegistrationExeption(Integer.parseInt(errcode));
        } catch (NumberFormatException e) {}
        // A successful registration is followed by a second request, through getUser, to load the
        // profile for the returned session.
        String session = object.optString("session");
        return !TextUtils.isEmpty(session) ? getUser(session) : null;
    }

    /**
     * Asks the server to reset the password for email. No version parameter flag is set here,
     * unlike the other builders.
     */
    public static boolean restorePassword(String email) throws IOException, JSONException {
        CommonRequestBuilder builder = new CommonRequestBuilder(false);
        builder.putParametr(PARAM_EMAIL, email);
        String data = BaseRequester.requestPost(URL_RESTORE_PASSWORD, builder);
        // Success is judged by text alone. A null body, or any body containing "error", gives
        // false, and everything else gives true.
        return data == null || data.contains("error") ? false : true;
    }

    /**
     * Email/password login. Returns null when the server returns no session, and otherwise the
     * profile loaded through getUserBySession.
     */
    public static User login(String email, String password) throws IOException, JSONException {
        CommonRequestBuilder builder = new CommonRequestBuilder(true);
        builder.putParametr(PARAM_EMAIL, email);
        builder.putParametr(PARAM_PASSWORD, password);
        return getUserBySession(BaseRequester.requestObject(URL_LOGIN, builder));
    }

    /**
     * Token-based login through a social network. It has the same session-to-user path as login.
     */
    public static User loginFacebook(String accessToken) throws IOException, JSONException {
        CommonRequestBuilder builder = new CommonRequestBuilder(true);
        builder.putParametr(PARAM_ACCESS_TOKEN, accessToken);
        return getUserBySession(BaseRequester.requestObject(URL_LOGIN_FACEBOOK, builder));
    }

    /**
     * Login with a mid/sid pair. The result is handled like the other logins.
     */
    public static User loginVkontakte(String mid, String sid) throws IOException, JSONException {
        CommonRequestBuilder builder = new CommonRequestBuilder(true);
        builder.putParametr(PARAM_MID, mid);
        builder.putParametr(PARAM_SID, sid);
        return getUserBySession(BaseRequester.requestObject(URL_LOGIN_VKONTAKTE, builder));
    }

    /**
     * The user of the session in a login answer, or null when the answer has no session.
     */
    private static User getUserBySession(JSONObject object) throws IOException, JSONException {
        String session = object.optString("session");
        return TextUtils.isEmpty(session) ? null : getUser(session);
    }

    /**
     * Moves the data of the second session's user to the first one's.
     */
    public static boolean mergeBySessions(String session, String otherSession) throws IOException {
        CommonRequestBuilder builder = new CommonRequestBuilder(true);
        builder.putParametr(PARAM_SESSION, session);
        builder.putParametr(PARAM_SESSION_2, otherSession);
        String data = BaseRequester.requestPost(URL_MERGE, builder);
        // The same text check as restorePassword. Null or any "error" substring counts as failure.
        return data != null && !data.contains("error");
    }

    /**
     * Loads the profile for a session. Returns null when the answer has no "details" object.
     */
    public static User getUser(String sessionId) throws JSONException, IOException {
        CommonRequestBuilder builder = new CommonRequestBuilder(true);
        builder.putParametr(PARAM_SESSION, sessionId);
        JSONObject object = BaseRequester.requestObject(URL_USER_INFO, builder);
        User user = null;
        if (object.has("details")) {
            JSONObject userObject = object.getJSONObject("details");
            user = new User(userObject);
            // The session id is stored on the returned User, and the user-scoped requests
            // elsewhere read it from there.
            user.session = sessionId;
        }
        return user;
    }

    /**
     * Fetches like counts for a video, with or without a session. It is never cached.
     */
    public static Likes getVideoLikes(long id, String session) throws JSONException, IOException {
        CommonRequestBuilder builder = new CommonRequestBuilder(true);
        // A null session is left out, so anonymous callers can still read counts.
        if (session != null)
            builder.putParametr(PARAM_SESSION, session);
        builder.putParametr(PARAM_ID, id);
        JSONObject object = BaseRequester.requestObject(URL_VIDEO_LIKES, builder);
        Likes likes;
        // When the answer has an "error" key, the error is logged and null is returned instead of
        // throwing.
        if (!object.has("error"))
            likes = Likes.createFromJson(object, Likes.class);
        else {
            L.e("getVideoLikes error:" + object.getString("error"));
            likes = null;
        }
        return likes;
    }

    /**
     * Sends a vote in the given direction for the current user and returns the updated counts.
     * Returns null when nobody is logged in, without making any request, and also when the server
     * reports an error.
     */
    public static Likes likeVideo(long id, int direction) throws JSONException, IOException {
        CommonRequestBuilder builder = new CommonRequestBuilder(true);
        builder.putParametr(PARAM_ID, id);
        builder.putParametr(PARAM_VOTE, direction);
        Likes likes = null;
        if (UserController.getInstance().getCurrentUser() != null) {
            builder.putParametr(PARAM_SESSION, UserController.getInstance().getCurrentUser().session);
            JSONObject object = new JSONObject(BaseRequester.requestPost(URL_VIDEO_LIKES, builder));
            if (!object.has("error"))
                likes = Likes.createFromJson(object, Likes.class);
            else
                L.e("likeVideo error:" + object.getString("error"));
        }
        return likes;
    }

    /**
     * Category list, cached up to DAY under the categories URL with no extra parameters.
     */
    public static List<Category> getCategories() throws IOException, JSONException {
        CommonRequestBuilder builder = new CommonRequestBuilder(true);
        // A cached list is returned as is. Only a null result triggers the network request and the
        // re-save.
        List<Category> categories = Database.getArrayFromCache(URL_CATEGORIES, builder, Requester.DAY, Category.class);
        if (categories == null) {
            JSONArray array = BaseRequester.requestArray(URL_CATEGORIES, builder);
            categories = jsonArrayToList(array, Category.CREATOR);
            Database.saveArrayToCache(URL_CATEGORIES, builder, toArray(categories));
        }
        return categories;
    }

    /**
     * Promo items in the range from..to. The range is part of the parameters handed to the cache,
     * so each range goes through its own lookup.
     */
    public static List<Promo> getPromo(int from, int to) throws IOException, JSONException {
        CommonRequestBuilder builder = new CommonRequestBuilder(true);
        builder.putParametr(PARAM_FROM, from);
        builder.putParametr(PARAM_TO, to);
        List<Promo> promos = Database.getArrayFromCache(URL_PROMO, builder, Requester.DAY, Promo.class);
        if (promos == null) {
            JSONArray array = BaseRequester.requestArray(URL_PROMO, builder);
            promos = jsonArrayToList(array, Promo.CREATOR);
            Database.saveArrayToCache(URL_PROMO, builder, toArray(promos));
        }
        return promos;
    }

    /**
     * Catalogue for one genre within the music category, served through the shared cached
     * MusicInfo path.
     */
    public static List<MusicInfo> getByGenre(int id) throws IOException, JSONException {
        CommonRequestBuilder builder = new CommonRequestBuilder(true);
        builder.putParametr(PARAM_CATEOGRY, CATEGORY_MUSIC);
        builder.putParametr(PARAM_GENRE, id);
        return requestMusicInfoArray(URL_CATALOGUE_GENRE, builder, true);
    }

    /**
     * Builds an artist's catalogue from the person catalogue endpoint, caching the flattened list
     * for DAY.
     */
    public static List<MusicInfo> getByArtist(int id) throws IOException, JSONException {
        CommonRequestBuilder builder = new CommonRequestBuilder(true);
        builder.putParametr(PARAM_ID, id);
        // Cached items only get their download flags refreshed. Unlike requestMusicInfoArray, this
        // method never drops unavailable items.
        List<MusicInfo> infos = Database.getArrayFromCache(URL_CATALOGUE_PERSON, builder, DAY, MusicInfo.class);
        if (infos != null)
            checkIfDownloaded(infos);
        else {
            infos = new ArrayList<MusicInfo>();
            JSONArray persons = BaseRequester.requestArray(URL_CATALOGUE_PERSON, builder);
            for (int i = 0; i < persons.length(); i++) {
                JSONObject personObj = persons.getJSONObject(i);
                int typeId = personObj.optInt("id");
                // Only role groups with id 1 or 16 contribute. For example, groups {id 1: [a, b]},
                // {id 2: [x]} and {id 16: [c]} give [a, b, c].
                if (typeId == PERSONS_TYPE_PERFMOMER || typeId == PERSONS_TYPE_COAUTHOR) {
                    JSONArray array = personObj.optJSONArray("catalogue");
                    if (array != null)
                        for (int j = 0; j < array.length(); j++) {
                            MusicInfo info = createMusicInfo(array.getJSONObject(j));
                            infos.add(info);
                        }
                }
            }
            // The combined list is cached even when it is empty, so an artist with no matching
            // groups is not requested again within DAY.
            Database.saveArrayToCache(URL_CATALOGUE_PERSON, builder, toArray(infos));
        }
        return infos;
    }

    /**
     * Chart list. It always uses the cached path.
     */
    public static List<MusicInfo> getChart() throws IOException, JSONException {
        CommonRequestBuilder builder = new CommonRequestBuilder(true);
        return requestMusicInfoArray(URL_CHART, builder, true);
    }

    /**
     * Novelty list. It always uses the cached path.
     */
    public static List<MusicInfo> getNovelty() throws IOException, JSONException {
        CommonRequestBuilder builder = new CommonRequestBuilder(true);
        return requestMusicInfoArray(URL_NOVELTY, builder, true);
    }

    /**
     * Videos of one of the user's channels. Returns an empty list when nobody is logged in.
     */
    public static List<MusicInfo> getUserChannel(UserChannel channel) throws IOException, JSONException {
        User user = UserController.getInstance().getCurrentUser();
        List<MusicInfo> infos = new ArrayList<MusicInfo>();
        if (user == null)
            return infos;
        infos = Database.getInstance().getUserChannelVideos(channel.id);
        // Local channel videos are trusted only when the channel is marked as retrieved and has at
        // least one video. Otherwise the server is asked, bypassing the generic cache.
        if (channel.retrieved && infos != null && infos.size() > 0) {
            checkIfDownloaded(infos);
        } else {
            CommonRequestBuilder builder = new CommonRequestBuilder(true);
            builder.putParametr(PARAM_SESSION, user.session);
            builder.putParametr(PARAM_ID, channel.id);
            infos = requestMusicInfoArray(URL_CHANNEL, builder, false);
            // The retrieved flag and the stored videos change only when the server returns
            // something. An empty channel stays unretrieved and is fetched again on each call.
            if (infos != null && infos.size() > 0) {
                channel.retrieved = true;
                Database.getInstance().updateUserChannel(channel);
                Database.getInstance().setChannelVideos(channel, infos);
            }
        }
        return infos;
    }

    /**
     * The user's channels, taken from the local database when it holds any. Otherwise they are
     * fetched and stored.
     */
    public static List<UserChannel> getUserChannels() throws IOException, JSONException {
        CommonRequestBuilder builder = new CommonRequestBuilder(true);
        User user = UserController.getInstance().getCurrentUser();
        if (user != null)
            builder.putParametr(PARAM_SESSION, user.session);
        List<UserChannel> channels = Database.getInstance().getUserChannels();
        // An empty local list counts as missing, so a user with no channels triggers a request
        // every time.
        if (channels == null || channels.size() <= 0) {
            JSONArray array = BaseRequester.requestArray(URL_USER_CHANNELS, builder);
            channels = jsonArrayToList(array, UserChannel.class);
            Database.getInstance().addUserChannels(channels);
        }
        return channels;
    }

    /**
     * Artists in the range from..to, sorted by the music weight key. Each result has its favorite
     * flags filled from the local database, on both the cached and the fresh path.
     */
    public static List<Person> getArtists(int from, int to) throws IOException, JSONException {
        CommonRequestBuilder builder = new CommonRequestBuilder(true);
        builder.putParametr(PARAM_FROM, from);
        builder.putParametr(PARAM_TO, to);
        builder.putParametr(PARAM_SORT, SORT_WEIGHT);
        // Both type codes are put under the same parameter name, and the builder decides whether
        // both go into the request.
        builder.putParametr(PARAM_PERSON_TYPE, PERSONS_TYPE_COAUTHOR);
        builder.putParametr(PARAM_PERSON_TYPE, PERSONS_TYPE_PERFMOMER);
        // Favorite marks are applied after reading rather than stored in the cached list, so
        // changes to favorites show up even within the DAY window.
        List<Person> artists = Database.getArrayFromCache(URL_ARTISTS, builder, DAY, Person.class);
        if (artists != null)
            Database.getInstance().fillFavorites(artists);
        else {
            JSONArray array = BaseRequester.requestArray(URL_ARTISTS, builder);
            artists = jsonArrayToList(array, Person.class);
            Database.saveArrayToCache(URL_ARTISTS, builder, toArray(artists));
            Database.getInstance().fillFavorites(artists);
        }
        return artists;
    }

    /**
     * The current user's favorite artists, read locally when any exist and otherwise fetched and
     * stored.
     */
    public static List<Person> getArtistsFavorite() throws IOException, JSONException {
        CommonRequestBuilder builder = new CommonRequestBuilder(true);
        User user = UserController.getInstance().getCurrentUser();
        String session = null;
        if (user != null)
            session = user.session;
        // The session is put even when it is null, that is, when nobody is logged in.
        builder.putParametr(PARAM_SESSION, session);
        List<Person> artists = Database.getInstance().getFavoriteArtists();
        // An empty local list is treated as absent, so the network is asked again.
        if (artists == null || artists.size() <= 0) {
            JSONArray array = BaseRequester.requestArray(URL_ARTISTS_FAVORITE, builder);
            artists = jsonArrayToList(array, Person.class);
            Database.getInstance().addFavoriteArtists(artists);
        }
        return artists;
    }

    /**
     * Artist search within from..to, cached for DAY per query and range. Unlike getArtists, no
     * favorite flags are filled in.
     */
    public static List<Person> searchArtists(String query, int from, int to) throws IOException, JSONException {
        CommonRequestBuilder builder = new CommonRequestBuilder(true);
        builder.putParametr(PARAM_QUERY, query);
        builder.putParametr(PARAM_TO, to);
        builder.putParametr(PARAM_FROM, from);
        builder.putParametr(PARAM_PERSON_TYPE, PERSONS_TYPE_COAUTHOR);
        builder.putParametr(PARAM_PERSON_TYPE, PERSONS_TYPE_PERFMOMER);
        List<Person> artists = Database.getArrayFromCache(URL_ARTISTS_SEARCH, builder, DAY, Person.class);
        if (artists == null) {
            JSONArray array = BaseRequester.requestArray(URL_ARTISTS_SEARCH, builder);
            artists = jsonArrayToList(array, Person.class);
            Database.saveArrayToCache(URL_ARTISTS_SEARCH, builder, toArray(artists));
        }
        return artists;
    }

    /**
     * Music search within from..to, using the shared cached MusicInfo path with the music
     * category.
     */
    public static List<MusicInfo> search(String query, int from, int to) throws IOException, JSONException {
        CommonRequestBuilder builder = new CommonRequestBuilder(true);
        builder.putParametr(PARAM_QUERY, query);
        builder.putParametr(PARAM_TO, to);
        builder.putParametr(PARAM_FROM, from);
        builder.putParametr(PARAM_CATEOGRY, CATEGORY_MUSIC);
        return requestMusicInfoArray(URL_SEARCH, builder, true);
    }

    /**
     * Autocomplete suggestions for a query, cached for DAY.
     */
    public static List<AutoCompleteItem> autocompleteInfos(String query) throws IOException, JSONException {
        CommonRequestBuilder builder = new CommonRequestBuilder(true);
        builder.putParametr(PARAM_QUERY, query);
        List<AutoCompleteItem> infos = Database.getArrayFromCache(URL_AUTOCOMPLETE, builder, DAY, AutoCompleteItem.class);
        // An empty cached list is also refetched, so queries with no suggestions always reach the
        // server.
        if (infos == null || infos.size() <= 0) {
            JSONArray array = BaseRequester.requestArray(URL_AUTOCOMPLETE, builder);
            infos = new ArrayList<AutoCompleteItem>(array.length());
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                AutoCompleteItem item = AutoCompleteItem.createFromJson(object, AutoCompleteItem.class);
                // Items for which createFromJson returns null are dropped, so the list can be
                // shorter than the JSON array.
                if (item != null)
                    infos.add(item);
            }
            Database.saveArrayToCache(URL_AUTOCOMPLETE, builder, toArray(infos));
        }
        return infos;
    }

    /**
     * Adds a person to, or removes it from, the user's favorites on the server, then mirrors the
     * change locally. Returns false, with no request, when nobody is logged in.
     */
    public static boolean artistToFromFavorite(Person person, boolean add) throws IOException {
        CommonRequestBuilder builder = new CommonRequestBuilder(true);
        User user = UserController.getInstance().getCurrentUser();
        boolean result = false;
        if (user != null) {
            builder.putParametr(PARAM_SESSION, user.session);
            builder.putParametr(PARAM_PERSON_ID, person.id);
            // The add flag picks the endpoint: true uses the add URL, false the remove URL.
            String data = add ? BaseRequester.requestPost(URL_ARTIST_TO_FAVORITE, builder) : BaseRequester.requestPost(URL_ARTIST_FROM_FAVORITE, builder);
            result = data != null && !data.contains("error") ? true : false;
            // The person object and the local record change only after the server accepts the
            // request, so a failure leaves both as they were.
            if (result) {
                person.isFavorite = add;
                Database.getInstance().artistToFromFavorite(person, add);
            }
        }
        return result;
    }

    /**
     * Favorite-add endpoint. It is a compile-time constant, so its use above compiles even though
     * it is declared later.
     */
    public static final String URL_ARTIST_TO_FAVORITE = BASE_URL_MUSIC + "user/artists/favourite/add/";

    /**
     * Videos matching a year range and optional genres, used to fill a channel. It is never
     * cached, and download flags are refreshed on the parsed list.
     */
    public static List<MusicInfo> getVideosForChannel(int yearFrom, int yearTo, final long[] genreIds) throws IOException, JSONException {
        CommonRequestBuilder builder = new CommonRequestBuilder(true);
        // A null genreIds sends no genre filter. Each id is put under the same parameter name.
        if (genreIds != null)
            for (int i = 0; i < genreIds.length; i++)
                builder.putParametr(PARAM_GENRE, genreIds[i]);
        builder.putParametr(PARAM_YEAR_FROM, yearFrom);
        builder.putParametr(PARAM_YEAR_TO, yearTo);
        JSONArray infos = BaseRequester.requestArray(URL_VIDEOS, builder);
        List<MusicInfo> infoList = jsonArrayToList(infos, MusicInfo.CREATOR);
        checkIfDownloaded(infoList);
        return infoList;
    }

    /**
     * Asks the server to create an automatic playlist from the current user's token. Returns the
     * integer the server answers with.
     */
    public static int addVkChannel() throws IOException {
        CommonRequestBuilder builder = new CommonRequestBuilder(true);
        User user = UserController.getInstance().getCurrentUser();
        String token = UserController.getInstance().getCurrentToken();
        // -1 is returned when there is no user or token, and also when the answer cannot be parsed
        // as an integer, for example "ok" or null.
        int result = -1;
        if (user != null && token != null) {
            builder.putParametr(PARAM_SESSION, user.session);
            builder.putParametr(PARAM_ACCESS_TOKEN, token);
            String response = BaseRequester.requestPost(Requester.URL_ADD_AUTOPLAYLIST, builder);
            L.ee("" + response);
            try {
                result = Integer.parseInt(response);
            } catch (Exception e) {
            }
        }
        return result;
    }

    /**
     * Finds the special channel whose "type" equals type among the user's automatic playlists. It
     * returns its videos.
     */
    public static List<MusicInfo> getSpecialUserChannel(String type) throws IOException, JSONException {
        CommonRequestBuilder builder = new CommonRequestBuilder(true);
        User user = UserController.getInstance().getCurrentUser();
        List<MusicInfo> infoList = null;
        if (user != null && type != null) {
            builder.putParametr(PARAM_SESSION, user.session);
            JSONArray channels = BaseRequester.requestArray(URL_SPECIAL_CHANNELS, builder);
            if (channels != null) {
                int channelsCount = channels.length();
                for (int i = 0; i < channelsCount; i++) {
                    JSONObject jsonObject = channels.getJSONObject(i);
                    String typeStr = null;
                    if (jsonObject != null)
                        typeStr = jsonObject.optString("type");
                    // Only the first matching channel is used. Null is returned when nobody is
                    // logged in, when type is null, or when no channel matches.
                    if (typeStr != null && typeStr.equals(type)) {
                        JSONArray infos = jsonObject.optJSONArray("videos");
                        infoList = jsonArrayToList(infos, MusicInfo.CREATOR);
                        checkIfDownloaded(infoList);
                        break;
                    }
                }
            }
        }
        return infoList;
    }

    /**
     * Deletes a channel on the server and then from the local database. Returns false, with no
     * request, when there is no user or channel.
     */
    public static boolean deleteChannel(Channel channel) throws IOException {
        CommonRequestBuilder builder = new CommonRequestBuilder(true);
        User user = UserController.getInstance().getCurrentUser();
        boolean result = false;
        if (user != null && channel != null) {
            builder.putParametr(PARAM_SESSION, user.session);
            builder.putParametr(PARAM_ID, channel.id);
            // Unlike the other changes, this one is a GET, and success means the body contains
            // "ok" rather than lacking "error".
            String data = BaseRequester.requestGetString(URL_DELETE_CHANNEL, builder);
            result = (data != null && data.contains("ok"));
            if (result)
                Database.getInstance().removeUserChannel(channel.id);
        }
        return result;
    }

    /**
     * Creates a named channel holding the given videos, then stores it and its videos locally.
     * Returns the new channel, or null when the user is missing, the name is empty, or the server
     * reports an error.
     */
    public static UserChannel addChannel(String name, List<MusicInfo> infos) throws IOException, JSONException {
        RequestBuilder builder = new RequestBuilder();
        User user = UserController.getInstance().getCurrentUser();
        UserChannel channel = null;
        if (user == null || TextUtils.isEmpty(name)) {
            L.ee("error: user is null or title is empty");
            return null;
        }
        // The channel object is filled in before the request so that its video ids and count are
        // ready. Its id is only replaced with the server's channel_id on success.
        channel = new UserChannel(user.id);
        builder.putParametr(PARAM_SESSION, user.session);
        builder.putParametr(PARAM_TITLE, name);
        if (infos != null) {
            int size = infos.size();
            channel.videos = new int[size];
            // Each video id is sent under the same parameter name, in list order, and is copied
            // into channel.videos at the same index.
            for (int i = 0; i < infos.size(); i++) {
                MusicInfo info = infos.get(i);
                builder.putParametr(PARAM_VIDEO_ID, info.id);
                channel.videos[i] = info.id;
            }
            channel.videos_count = channel.videos.length;
        }
        // A response without an "error" key must carry channel_id, or getInt throws JSONException.
        JSONObject object = BaseRequester.requestObject(URL_ADD_CHANNEL, builder);
        if (object != null && !object.has("error")) {
            int channelId = object.getInt("channel_id");
            channel.title = name;
            channel.id = channelId;
            channel.retrieved = false;
            // The first video's thumbnail becomes the channel image. With no videos the image is
            // null.
            channel.image = infos != null && infos.size() > 0 ? infos.get(0).getThumb() : null;
            Database.getInstance().addUserChannel(channel);
            Database.getInstance().addVideosToChannel(channel, infos);
        } else
            channel = null;
        return channel;
    }

    /**
     * Adds videos to a channel on the server and then locally. Returns the local database's count,
     * or -1 when there is no user, the list is null or empty, or the server reports an error.
     */
    public static int addVideosToChannel(UserChannel channel, List<MusicInfo> infos) throws IOException, JSONException {
        RequestBuilder builder = new RequestBuilder();
        User user = UserController.getInstance().getCurrentUser();
        int count = -1;
        if (user != null && infos != null && infos.size() != 0) {
            builder.putParametr(PARAM_SESSION, user.session);
            builder.putParametr(PARAM_CHANNEL_ID, channel.id);

            for (MusicInfo info : infos)
                builder.putParametr(PARAM_VIDEO_ID, info.id);
            String data = BaseRequester.requestPost(URL_ADD_VIDEO_TO_CHANNEL, builder);
            // Failure means a null body or any "error" substring, and in that case the local
            // database is left untouched.
            boolean result = (data != null && !data.contains("error"));
            if (result)
                count = Database.getInstance().addVideosToChannel(channel, infos);
        }
        return count;
    }

    /**
     * Removes videos from a channel on the server and then locally. Returns false, with no
     * request, when there is no user or no videos.
     */
    public static boolean deleteVideosFromChannel(Channel channel, List<MusicInfo> infos) throws IOException {
        CommonRequestBuilder builder = new CommonRequestBuilder(true);
        User user = UserController.getInstance().getCurrentUser();
        boolean result = false;
        if (user != null && infos != null && infos.size() != 0) {
            builder.putParametr(PARAM_SESSION, user.session);
            builder.putParametr(PARAM_CHANNEL_ID, channel.id);

            for (MusicInfo info : infos)
                builder.putParametr(PARAM_VIDEO_ID, info.id);
            String data = BaseRequester.requestPost(URL_DELETE_VIDEO_FROM_CHANNEL, builder);
            // The local copy is only changed after the server accepts, which keeps both sides in
            // step on failure.
            result = (data != null && !data.contains("error"));
            if (result)
                Database.getInstance().removeVideosFromChannel(channel, infos);
        }
        return result;
    }

    /**
     * Shared path for MusicInfo lists. With useCache false it neither reads nor writes the cache,
     * which getUserChannel relies on so that it always gets fresh data.
     */
    public static List<MusicInfo> requestMusicInfoArray(String url, RequestBuilder builder, boolean useCache) throws IOException, JSONException {
        List<MusicInfo> infos = null;
        if (useCache)
            infos = Database.getArrayFromCache(url, builder, DAY, MusicInfo.class);
        if (infos != null) {
            // Cached lists were filtered before they were saved, so only the download flags need
            // refreshing, because files may have been added or deleted since.
            checkIfDownloaded(infos);
        } else {
            JSONArray array = BaseRequester.requestArray(url, builder);
            infos = new ArrayList<MusicInfo>();
            for (int i = 0; i < array.length(); i++) {
                MusicInfo info = createMusicInfo(array.getJSONObject(i));
                infos.add(info);
            }
            // Items marked unavailable on the subsite are removed before caching. For example,
            // three parsed items with one flagged give a cached and returned list of two.
            removeUnavaliableItems(infos);
            if (useCache)
                Database.saveArrayToCache(url, builder, toArray(infos));
        }
        return infos;
    }

    /**
     * Copies a list into a Parcelable array of exactly its size for the cache save calls. An empty
     * list gives a zero-length array.
     */
    public static Parcelable[] toArray(List<? extends Parcelable> aList) {
        Parcelable[] result = new Parcelable[aList.size()];
        return aList.toArray(result);
    }

    /**
     * Builds values through GrandValue.createFromJson with the given class. A null array gives an
     * empty list.
     */
    public static <T extends GrandValue> List<T> jsonArrayToList(JSONArray array, Class<T> classOfT) throws JSONException {
        int arrayLength = (array == null) ? 0 : array.length();
        List<T> result = new ArrayList<T>(arrayLength);
        for (int i = 0; i < arrayLength; i++) {
            // JSON null entries are skipped, so the result can be shorter than the array, and the
            // positions of the remaining items shift.
            if (array.isNull(i)) continue;
            T object = GrandValue.createFromJson(array.getJSONObject(i), classOfT);
            result.add(object);
        }
        return result;
    }

    /**
     * Same conversion as the class overload, but through a creator instance. It also skips null
     * entries and treats a null array as empty.
     */
    public static <T extends GrandValue> List<T> jsonArrayToList(JSONArray array, GrandValue.BaseCreator<T> creator) throws JSONException {
        int arrayLength = (array == null) ? 0 : array.length();
        List<T> result = new ArrayList<T>(arrayLength);
        for (int i = 0; i < arrayLength; i++) {
            if (array.isNull(i)) continue;
            result.add(creator.createFromJson(array.getJSONObject(i)));
        }
        return result;
    }

    private static void removeUnavaliableItems(List<MusicInfo> infos) {
        ListIterator<MusicInfo> iterator = infos.listIterator();
        // Removal goes through the iterator, which avoids the ConcurrentModificationException that
        // list.remove would cause inside this loop.
        while (iterator.hasNext()) {
            final MusicInfo info = iterator.next();
            if (info.unavailable_on_subsite)
                iterator.remove();
        }
    }

    /**
     * Rebuilds an item from a cached parcel and refreshes its downloaded flag.
     */
    private static MusicInfo createMusicInfo(Parcel parcel) {
        MusicInfo info = new MusicInfo(parcel);
        checkIfDownloaded(info);
        return info;
    }

    /**
     * Parses one JSON item and refreshes its downloaded flag, so lists built from it need no
     * second pass.
     */
    private static MusicInfo createMusicInfo(JSONObject object) {
        MusicInfo info = new MusicInfo(object);
        checkIfDownloaded(info);
        return info;
    }

    /**
     * Sets the downloaded flag from the current user's download record. Only a record pointing to
     * an existing local file counts as downloaded.
     */
    public static void checkIfDownloaded(MusicInfo info) {
        Database db = Database.getInstance();
        User user = UserController.getInstance().getCurrentUser();
        // Without a logged-in user the flag keeps whatever value the item was built with.
        if (user != null) {
            DownloadInfo dinfo = db.getDownloadInfo(info.id, true, user.id);
            if (dinfo != null && dinfo.file != null && dinfo.file.isLocalStorage) {
                File file = new File(dinfo.file.url);
                // When a record points to a local file that no longer exists, the record is
                // deleted for that user and the item is marked as not downloaded, so the state
                // stays consistent after files are removed.
                if (!file.exists()) {
                    db.removeDownloadInfosByContentIds(new int[]{info.id}, dinfo.userId);
                    info.setIsDownloaded(false);
                } else
                    info.setIsDownloaded(true);
            } else
                info.setIsDownloaded(false);
        }
    }

    /**
     * Applies the single-item check to each element in place. The list must not be null.
     */
    public static void checkIfDownloaded(List<MusicInfo> infos) {
        for (MusicInfo info : infos)
            checkIfDownloaded(info);
    }
}
