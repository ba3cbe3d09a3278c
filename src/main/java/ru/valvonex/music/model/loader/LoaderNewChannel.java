/*
 * Creates a user channel from a title and an array of videos, first changing the title so it does
 * not clash with an existing channel. run calls checkIfNameExist, which rewrites the title field,
 * before Requester.addChannel, so that order matters. The new Channel is posted as
 * PUT_ADDED_CHANNEL_ID together with a Bundle carrying the saving flag. Any failure, including in
 * the name check, becomes LOAD_DATA_ERROR.
 */
package ru.valvonex.music.model.loader;

import android.os.Bundle;

import com.hippoapp.asyncmvp.core.Presenter;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;

import ru.valvonex.music.model.Requester;
import ru.valvonex.music.model.value.Channel;
import ru.valvonex.music.model.value.MusicInfo;
import ru.valvonex.music.model.value.UserChannel;
import ru.valvonex.music.utils.Constants;

public class LoaderNewChannel implements Runnable {
    private String title;
    private MusicInfo[] infos;
    /**
     * Used only to fill the EXTRA_CHANNEL_SAVING extra sent back to the view.
     */
    private boolean saving;

    public LoaderNewChannel(String title, MusicInfo[] infos, boolean saving) {
        this.title = title;
        this.infos = infos;
        this.saving = saving;
    }

    @Override
    public void run() {
        try {
            checkIfNameExist();
            Channel channel = Requester.addChannel(title, Arrays.asList(infos));
            Bundle b = new Bundle();
            b.putBoolean("EXTRA_CHANNEL_SAVING", saving);
            Presenter.getInst().sendViewMessage(Constants.PUT_ADDED_CHANNEL_ID, -1, -1, channel, b);
        } catch (Exception e) {
            Presenter.getInst().sendViewMessage(Constants.LOAD_DATA_ERROR);
        }
    }

    // appends a numeric suffix to the title until it no longer matches an existing channel
    private void checkIfNameExist() throws IOException, JSONException {
        boolean found;
        List<UserChannel> channels = Requester.getUserChannels();
        int suffixInt = 0;
        String result = title;
        // Example: with existing channels "Rock" and "Rock 1", the title "Rock" matches and has no
        // trailing digits, so the suffix becomes 1 and the candidate is "Rock 1". That matches
        // too, so its trailing 1 is parsed and incremented to give "Rock 2". "Rock 2" matches
        // nothing, which ends the loop.
        do {
            found = false;
            for (Channel chan : channels) {
                if (chan.title.equals(result)) {
                    Pattern p = Pattern.compile("[0-9]+$");
                    Matcher m = p.matcher(chan.title);
                    if(m.find()) {
                        try {
                            suffixInt = Integer.parseInt(m.group());
                        }catch(Exception ex) {
                            // keep the previous number
                        }
                    }
                    suffixInt++;
                    result = title + " "+ suffixInt;
                    found = true;
                    break;
                }
            }
        } while (found);
        title = result;
    }
}
