/*
 * Builds and starts intents for IviVideoPlayerActivity, carrying the content info under
 * "short_content_info_video_key", the key VideoPlayerActivity also passes to its service. Every
 * overload routes through prepareIntent and returns the intent it started; one starts the activity
 * for a result.
 */
package ru.valvonex.music.media;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import ru.valvonex.music.model.value.MusicInfo;

public class VideoUtils {
    public static Intent openPlayer(final Context context, final MusicInfo contentInfo, Bundle extras) {
        Intent intent = new Intent(context, IviVideoPlayerActivity.class);
        prepareIntent(intent, contentInfo, extras);
        context.startActivity(intent);
        return intent;
    }

    public static void prepareIntent(Intent intent, final MusicInfo info, Bundle extras){
        // A null bundle is replaced with a new one. Otherwise the caller's bundle itself receives
        // the info, overwriting any value already under that key.
        if (extras == null) extras = new Bundle();
        extras.putParcelable("short_content_info_video_key", info);
        intent.putExtras(extras);
    }

    public static Intent openPlayer(final Activity activity, final MusicInfo contentInfo, final Bundle extras,
                               final int code) {
        Intent intent = new Intent(activity, IviVideoPlayerActivity.class);
        prepareIntent(intent, contentInfo, extras);
        activity.startActivityForResult(intent, code);
        return intent;
    }

    public static Intent openPlayer(final Context context, final MusicInfo contentInfo) {
        Intent intent = new Intent(context, IviVideoPlayerActivity.class);
        prepareIntent(intent, contentInfo, null);
        context.startActivity(intent);
        return intent;
    }
}
