/*
 * Sends analytics events through GAHelper, pairing an enum constant with one of four category
 * strings: Screen, Channel, Profile or Action. Each tracking method does nothing while
 * enableGAEvents is false. trackGenreChannel turns a genre id into the matching Channel event and
 * sends it through trackChannelEvent, so it passes the flag check twice.
 */
package ru.valvonex.music.model;

import ru.valvonex.framework.model.GAHelper;
import ru.valvonex.framework.model.value.Genre;
import ru.valvonex.music.model.value.MusicGenres;

public class GAEvents {

    /**
     * Twenty channel events. playcharts, playfresh and playlive have no genre case in
     * trackGenreChannel, so they go out only through direct calls to trackChannelEvent.
     */
    public enum ChannelEvent {
        playcharts,
        playfresh,
        playpop,
        playruspop,
        playclub,
        playrock,
        playrusrock,
        playalternative,
        playrap,
        playrnb,
        playrelax,
        playhardrock,
        playshanson,
        playfolk,
        playchild,
        playconcert,
        playjazz,
        playclassic,
        playlive,
        playOST
    }

    public enum ScreenEvent {
        index,
        profile,
        artists,
        artist,
        search,
        channels,
        userchannel,
        editchannel,
        newchannel,
        settings,
        feedback,
        player
    }

    public enum ProfileEvent {
        authorization,
        registration
    }

    public enum Action {
        addvideo,
        playlist
    }

    /**
     * Public and mutable, so any code can turn all tracking off or back on at run time. It is read
     * on every call and never cached.
     */
    public static boolean enableGAEvents = true;

    public static void trackScreenEvent(final GAEvents.ScreenEvent screenEvent) {
        if (enableGAEvents)
            GAHelper.trackAction(screenEvent, "Screen");
    }

    public static void trackChannelEvent(final GAEvents.ChannelEvent channelEvent) {
        if (enableGAEvents)
            GAHelper.trackAction(channelEvent, "Channel");
    }

    public static void trackProfileEvent(final GAEvents.ProfileEvent profileEvent) {
        if (enableGAEvents)
            GAHelper.trackAction(profileEvent, "Profile");
    }

    public static void trackActionEvent(final GAEvents.Action action) {
        if (enableGAEvents)
            GAHelper.trackAction(action, "Action");
    }

    public static void trackGenreChannel(final Genre genre) {
        if (genre != null && enableGAEvents) {
            // The id is cast to int so it can be switched on against the MusicGenres constants. If
            // id is wider than int, only its low 32 bits are compared. An id that matches no case
            // sends nothing, because there is no default branch.
            switch ((int) genre.id) {
                // Each case maps one genre constant to one channel event and breaks, so a matching
                // id sends exactly one event. The labels must stay distinct compile-time int
                // constants, or the switch will not compile.
                case MusicGenres.HARD_ROCK:
                    trackChannelEvent(GAEvents.ChannelEvent.playhardrock);
                    break;

                case MusicGenres.SHANSON:
                    trackChannelEvent(GAEvents.ChannelEvent.playshanson);
                    break;

                case MusicGenres.RUS_POP:
                    trackChannelEvent(GAEvents.ChannelEvent.playruspop);
                    break;

                case MusicGenres.RUS_ROCK:
                    trackChannelEvent(GAEvents.ChannelEvent.playrusrock);
                    break;

                case MusicGenres.ROCK:
                    trackChannelEvent(GAEvents.ChannelEvent.playrock);
                    break;

                case MusicGenres.CHILD:
                    trackChannelEvent(GAEvents.ChannelEvent.playchild);
                    break;

                case MusicGenres.FOLK:
                    trackChannelEvent(GAEvents.ChannelEvent.playfolk);
                    break;

                case MusicGenres.CONCERTS:
                    trackChannelEvent(GAEvents.ChannelEvent.playconcert);
                    break;

                case MusicGenres.JAZZ:
                    trackChannelEvent(GAEvents.ChannelEvent.playjazz);
                    break;

                case MusicGenres.CLASSIC:
                    trackChannelEvent(GAEvents.ChannelEvent.playclassic);
                    break;

                case MusicGenres.POP:
                    trackChannelEvent(GAEvents.ChannelEvent.playpop);
                    break;

                case MusicGenres.RAP:
                    trackChannelEvent(GAEvents.ChannelEvent.playrap);
                    break;

                case MusicGenres.RNB:
                    trackChannelEvent(GAEvents.ChannelEvent.playrnb);
                    break;

                case MusicGenres.RELAX:
                    trackChannelEvent(GAEvents.ChannelEvent.playrelax);
                    break;

                case MusicGenres.OST:
                    trackChannelEvent(GAEvents.ChannelEvent.playOST);
                    break;

                case MusicGenres.ALTERNATIVE:
                    trackChannelEvent(GAEvents.ChannelEvent.playalternative);
                    break;

                case MusicGenres.CLUB:
                    trackChannelEvent(GAEvents.ChannelEvent.playclub);
                    break;
            }
        }
    }
}
