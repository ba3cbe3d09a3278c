/*
 * Sends each track event as its JSON string through BaseRequester.sendGrootTrack. An IOException
 * on one event is dropped by the base class, and the next event is still sent.
 */
package ru.valvonex.music.model;

import java.io.IOException;

import ru.valvonex.framework.model.BaseRequester;

public class SenderGrootTracks extends BaseUniversalSender<MusicGrootTrackData> {

    public SenderGrootTracks(final MusicGrootTrackData... data) {
        super(data);
    }

    @Override
    protected void sendInner(final MusicGrootTrackData data) throws IOException {
        final String jsonData = data.toJson().toString();
        BaseRequester.sendGrootTrack(jsonData);
    }
}
