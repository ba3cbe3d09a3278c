/*
 * Carries the main page's promos, chart and new-release lists, and genres, through a Parcel, and
 * splits the genres into two alternating rows. Only the four source lists are written. genresTop
 * and genresBot are rebuilt by devideGenres when the object is read back. The poster getters
 * return the first item's thumbnail, or null for a null or empty list.
 */
package ru.valvonex.music.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import ru.valvonex.framework.model.value.Genre;
import ru.valvonex.framework.model.value.Promo;
import ru.valvonex.music.model.value.MusicInfo;

public class MainPageInfo implements Parcelable {
    public List<Promo> promos;
    /* топ-хит и новинки в музыке */
    public List<MusicInfo> chart;
    public List<MusicInfo> novelty;
    /* жанры */
    public List<Genre> genres;
    public List<Genre> genresTop;
    public List<Genre> genresBot;

    public MainPageInfo() {
        super();
    }

    public MainPageInfo(Parcel dest) {
        // Fields are read in the same order writeToParcel writes them: promos, chart, novelty,
        // genres.
        promos  = dest.readArrayList(Promo.class.getClassLoader());
        chart   = dest.readArrayList(MusicInfo.class.getClassLoader());
        novelty = dest.readArrayList(MusicInfo.class.getClassLoader());
        genres  = dest.readArrayList(Genre.class.getClassLoader());

        devideGenres();
    }

    /**
     * Even indices go to genresTop and odd ones to genresBot, so 5 genres give top [0, 2, 4] and
     * bottom [1, 3], with capacities 3 and 2. A null or empty list leaves both rows as they were.
     * The no-argument constructor does not call this, so after setting genres directly it has to
     * be called before the rows are read.
     */
    public void devideGenres() {
        if (genres != null && genres.size() > 0) {
            int size = genres.size();

            genresTop = new ArrayList<>(size / 2 + size % 2);
            genresBot = new ArrayList<>(size / 2);

            for (int i = 0; i < size; i++){
                final Genre genre = genres.get(i);
                if (i % 2 == 0){
                    genresTop.add(genre);
                } else {
                    genresBot.add(genre);
                }
            }
        }
    }

    public String getChartPoster() {
        return chart != null && chart.size() > 0 ? chart.get(0).getThumbOriginals() : null;
    }

    public String getNoveltyPoster() {
        return novelty != null && novelty.size() > 0 ? novelty.get(0).getThumbOriginals() : null;
    }

    @Override public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeList(promos);
        dest.writeList(chart);
        dest.writeList(novelty);
        dest.writeList(genres);
    }

    @Override
    public int describeContents() {
        return 0;
    }


    @SuppressWarnings({"UnusedDeclaration"})
    public static final Parcelable.Creator<MainPageInfo> CREATOR
            = new Parcelable.Creator<MainPageInfo>() {

        public MainPageInfo createFromParcel(final Parcel in) {
            return new MainPageInfo(in);
        }

        public MainPageInfo[] newArray(int size) {
            return new MainPageInfo[size];
        }
    };
}
