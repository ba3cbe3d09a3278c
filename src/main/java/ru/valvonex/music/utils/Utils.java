/*
 * Static helpers for the screens. Orientation and display size are read from the application
 * context held by Presenter, an e-mail is checked against the platform's address pattern, and
 * genre lists and year pairs are turned into display text.
 */
package ru.valvonex.music.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.util.Patterns;

import com.hippoapp.asyncmvp.core.Presenter;

import java.util.Arrays;
import java.util.List;

import ru.valvonex.framework.model.value.Genre;
import ru.valvonex.music.R;

public class Utils {

    /**
     * Orientation of the application's current configuration.
     */
    public static boolean isLand() {
        return Presenter.getInst().getApplicationContext().getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Display size in pixels in the current orientation (x is the width).
     */
    public static Point getDisplaySize() {
        DisplayMetrics metrics = Presenter.getInst().getApplicationContext().getResources().getDisplayMetrics();
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }

    public static boolean isEmailValid(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
    }

    /**
     * The genre titles joined by ", ".
     */
    public static String getGenresString(List<Genre> genres) {
        StringBuilder sb = new StringBuilder();
        for (Genre genre : genres) {
            // The separator goes before every title except the first, so [Rock, Pop] gives "Rock,
            // Pop" and an empty list gives no text.
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(genre.title);
        }
        return sb.toString();
    }

    /**
     * "1990–2000" for years {1990, 2000}; a single year when both are the same.
     */
    public static String getYearsString(Context context, int[] years) {
        // Only the first two elements are read, so the array needs at least two; equal years skip
        // the resource format entirely.
        return years[0] == years[1] ? String.valueOf(years[0])
                : context.getString(R.string.years_range, years[0], years[1]);
    }

    public static <T> T[] copyOfRange(T[] array, int from, int to) {
        // As with Arrays.copyOfRange, a to past the end pads the copy with nulls, and a from
        // greater than to throws.
        return Arrays.copyOfRange(array, from, to);
    }
}
