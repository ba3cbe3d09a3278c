/*
 * Checks that value objects built from JSON in the server's format come back intact after being
 * written to an Android Parcel, flattened to bytes and read back through their CREATOR. Each test
 * builds an object from a JSON literal and sets by hand the fields the JSON does not carry. It
 * then passes the object through roundTrip and asserts on the copy. A field that the write and
 * read sides handle in a different order, or skip, shows up as a wrong or default value.
 */
package ru.valvonex.music.model.value;

import android.os.Parcel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.valvonex.framework.model.GrandValue;
import ru.valvonex.framework.model.value.User;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ValueParcelTest {

    /**
     * One music video in server JSON form: duration is a string while duration_minutes is a
     * number, and genres, likes, artists and the image lists are arrays, so both scalar and nested
     * array paths of the parcel code are exercised.
     */
    private static final String VIDEO = "{\"id\":17,\"title\":\"Песня\",\"kind\":0,\"year\":2012,"
            + "\"content_paid_type\":\"AVOD\",\"duration\":\"215\",\"duration_minutes\":4,"
            + "\"genres\":[3,9],\"categories\":[1],\"country\":5,\"restrict\":12,\"pos\":2,"
            + "\"artists\":[\"Группа\"],\"music_likes\":[10,2],"
            + "\"music_artists\":[{\"id\":7,\"name\":\"Группа\",\"extra_info\":\"feat\"}],"
            + "\"thumb_originals\":[{\"path\":\"http://h/img/t17.png\"}],"
            + "\"poster_originals\":[{\"path\":\"http://h/img/p17.png\"}],"
            + "\"thumbnails\":[{\"path\":\"http://h/img/s17.png\"}]}";

    /**
     * Marshalling to bytes and unmarshalling into a fresh Parcel, rather than reading the same one
     * back, makes the copy depend only on what was written. setDataPosition(0) is needed because
     * unmarshall leaves the position at the end of the data. Both parcels are recycled back to the
     * pool.
     */
    private static <T> T roundTrip(GrandValue value, android.os.Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        byte[] bytes = parcel.marshall();
        parcel.recycle();
        Parcel in = Parcel.obtain();
        in.unmarshall(bytes, 0, bytes.length);
        in.setDataPosition(0);
        T result = creator.createFromParcel(in);
        in.recycle();
        return result;
    }

    @Test
    public void musicInfoFromServerJsonSurvivesParcel() throws Exception {
        MusicInfo info = MusicInfo.CREATOR.createFromJson(new JSONObject(VIDEO));
        // isDownloaded is not in the JSON, so setting it here checks that this local flag is
        // written to the parcel too.
        info.setIsDownloaded(true);
        MusicInfo copy = roundTrip(info, MusicInfo.CREATOR);

        assertEquals(17, copy.id);
        assertEquals("Песня", copy.title);
        assertEquals("AVOD", copy.content_paid_type);
        assertEquals(2012, copy.year);
        assertTrue(copy.isVideo);
        assertEquals("215", copy.duration);
        assertArrayEquals(new int[]{3, 9}, copy.genres);
        assertArrayEquals(new int[]{1}, copy.categories);
        assertArrayEquals(new int[]{10, 2}, copy.music_likes);
        assertArrayEquals(new String[]{"Группа"}, copy.artists);
        assertEquals(5, copy.country);
        assertEquals(12, copy.restrict);
        assertEquals(2, copy.pos);
        // Both the accessor and the raw first element of musicArtists are checked, so the nested
        // artist objects survive whole and not only as a name.
        assertEquals("Группа", copy.getMusicArtistName());
        assertEquals("feat", copy.musicArtists[0].extra_info);
        assertEquals("http://h/img/t17.png", copy.getThumbOriginals());
        assertEquals("http://h/img/p17.png", copy.getPosterOriginals());
        assertEquals("http://h/img/s17.png", copy.thumbnails[0].path);
        // Only isDownloaded was set, so it must return true while the untouched isPreparing stays
        // false.
        assertTrue(copy.isDownloaded());
        assertFalse(copy.isPreparing());
        // the Video built from the same object travels too
        assertEquals(17, copy.video.id);
        assertEquals("http://h/img/p17.png", copy.video.getPosterOriginal());
        assertTrue(copy.video.isFree());
    }

    @Test
    public void reflectiveValuesKeepSuperclassAndParcelOnlyFields() throws Exception {
        // UserChannel goes through GrandValue's generic JSON reader; userId and isLocal are absent
        // from the JSON and set by hand, so the copy shows whether fields outside the JSON are
        // parceled as well.
        UserChannel channel = GrandValue.createFromJson(new JSONObject(
                "{\"id\":4,\"title\":\"Мой\",\"videos_count\":2,\"videos\":[17,18],\"image\":\"i\"}"),
                UserChannel.class);
        channel.userId = 9;
        channel.isLocal = true;
        UserChannel copy = roundTrip(channel, UserChannel.CREATOR);
        assertEquals(4, copy.id);
        assertEquals("Мой", copy.title);
        assertArrayEquals(new int[]{17, 18}, copy.videos);
        assertEquals(9, copy.userId);
        assertTrue(copy.isLocal);

        // The images object is keyed by a size string, and getImage1024 must return the path under
        // the 1024x449 key; px_audit is checked only on the parceled copy.
        ru.valvonex.framework.model.value.Promo promo = ru.valvonex.framework.model.value.Promo.CREATOR.createFromJson(
                new JSONObject("{\"content_id\":\"17\",\"px_audit\":[\"a\",\"b\"],\"images\":{\"1024x449\":{\"path\":\"x\"}}}"));
        assertEquals("17", promo.content_id);
        assertEquals("x", promo.getImage1024());
        assertArrayEquals(new String[]{"a", "b"}, roundTrip(promo, ru.valvonex.framework.model.value.Promo.CREATOR).px_audit);
    }

    @Test
    public void userFromJson() throws Exception {
        // User reads its JSON in the constructor; join_vk 1 and join_fb 0 must map to true and
        // false, and session is set afterwards because the JSON has none.
        User user = new User(new JSONObject("{\"id\":42,\"email\":\"a@b.ru\",\"first_name\":\"Иван\","
                + "\"last_name\":\"Петров\",\"avatar\":\"http://h/img/a.png\",\"join_vk\":1,\"join_fb\":0}"));
        user.session = "s1";
        User copy = roundTrip(user, User.CREATOR);
        assertEquals(42, copy.id);
        assertEquals("s1", copy.session);
        assertEquals("a@b.ru", copy.email);
        assertEquals("Иван Петров", copy.getUserName());
        assertTrue(copy.joinVk);
        assertFalse(copy.joinFb);
        // With no names given getUserName must fall back to the e-mail, and a missing avatar key
        // must leave avatar null.
        assertEquals("a@b.ru", new User(new JSONObject("{\"email\":\"a@b.ru\"}")).getUserName());
        assertNull(new User(new JSONObject("{}")).avatar);
    }
}
