/*
 * Shows a full-screen notice that can only be left through its close area or the back key, and
 * reports usage events. Each event is a MusicGrootTrackData that a SenderGrootTracks task sends on
 * this fragment's single-thread executor, tagged with the user id when a user exists. Building the
 * dialog reports a page view. The close area reports an exit event, then launches another
 * installed app's package or, failing that, opens its store page, and reports which redirect was
 * taken. The back key finishes the host activity.
 */
package ru.valvonex.music.view.fragment;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import ru.valvonex.framework.model.UserController;
import ru.valvonex.framework.model.value.User;
import ru.valvonex.music.R;
import ru.valvonex.music.model.MusicGrootTrackData;
import ru.valvonex.music.model.SenderGrootTracks;
import ru.valvonex.music.utils.NamedThreadFactory;

public class DialogMusicOff extends DialogFragment implements View.OnClickListener{

    /**
     * There is one worker thread per fragment instance, so events queued by the same fragment are
     * sent in the order they were queued.
     */
    private final Executor mNetworkLayer = Executors.newSingleThreadExecutor(new NamedThreadFactory("Network Layer"));

    /**
     * Event names passed to MusicGrootTrackData.
     */
    private static final String MUSICBYE_ACTIVATE = "musicbye_activate";
    private static final String MUSIC_CLOSE = "music_close";
    private static final String PAGE_VIEW = "page_view";
    private static final String MUSIC_REDIRECT_GSTORE = "music_redirect_gstore";
    private static final String MUSIC_REDIRECT_IVI_APP = "music_redirect_ivi_app";


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog = new Dialog(getActivity(), R.style.Theme_Dialog_NoTitle);
        initDialog(dialog);

        return dialog;
    }

    private Pair<Integer, Integer> getSize() {
        int width;
        int height;

        final WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        width = metrics.widthPixels;
        height = metrics.heightPixels;
        // Returns the full display size in pixels, so the content covers the whole screen.
        return new Pair<Integer, Integer>(width, height);
    }


    @Override
    public void onClick(View view) {

        Intent intent;

        switch (view.getId()) {
            case R.id.music_off_close:
                // This one user lookup tags both the exit event and whichever redirect event
                // follows.
                User user = UserController.getInstance().getExistUser();
                MusicGrootTrackData statExit = new MusicGrootTrackData(MUSICBYE_ACTIVATE);
                if (user != null) {
                    statExit.setUserId(user.id);
                }
                mNetworkLayer.execute(new SenderGrootTracks(statExit));

                // open the ivi app if installed, otherwise its store page
                try{

                    PackageManager pm = getActivity().getPackageManager();
                    // Returns null when no such package is installed or it has no launcher
                    // activity.
                    intent = pm.getLaunchIntentForPackage("ru.valvonex.client");
                    if(intent != null){
                        MusicGrootTrackData statRedirect = new MusicGrootTrackData(MUSIC_REDIRECT_IVI_APP);
                        if (user != null) {
                            statRedirect.setUserId(user.id);
                        }
                        mNetworkLayer.execute(new SenderGrootTracks(statRedirect));
                    }
                    // When the intent is null this call throws, so control passes to the catch
                    // block, which opens the store page instead. Any other failure to start the
                    // activity also lands there.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);

                }catch (Exception e){


                    // A market: URI is used here; without a store app to handle it nothing opens.
                    MusicGrootTrackData statRedirect = new MusicGrootTrackData(MUSIC_REDIRECT_GSTORE);
                    if (user != null) {
                        statRedirect.setUserId(user.id);
                    }
                    mNetworkLayer.execute(new SenderGrootTracks(statRedirect));

                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=ru.valvonex.client"));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException ignored) {
                    }

                }


                break;
        }

    }

    public void initDialog(Dialog dialog){
        User user = UserController.getInstance().getExistUser();
        MusicGrootTrackData stat = new MusicGrootTrackData(PAGE_VIEW, MUSIC_CLOSE);
        if (user != null) {
            stat.setUserId(user.id);
        }
        // Runs each time initDialog does, so every configuration change reports one more page
        // view.
        mNetworkLayer.execute(new SenderGrootTracks(stat));


        View content = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_music_off, null);

        LinearLayout close = (LinearLayout) content.findViewById(R.id.music_off_close);
        close.setOnClickListener(this);

        final Pair<Integer, Integer> size = getSize();
        dialog.setContentView(content, new ViewGroup.LayoutParams(size.first, size.second));
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                if(keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK){
                    getActivity().finish();
                }
                // Returns true for every key, so the dialog never handles keys itself and back
                // cannot cancel it. Back instead finishes the activity, and because both the down
                // and up events match, finish may be called twice.
                return true;
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Rebuilds the content at the new screen size on the existing dialog.
        initDialog(getDialog());
    }

}
