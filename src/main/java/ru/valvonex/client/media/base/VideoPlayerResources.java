/*
 * Static int fields grouped like Android's generated R, which player code reads in place of the
 * application's own R classes. Every field stays 0, the Java default, until the application
 * assigns it, so anything read before that gets 0 and not a real resource id.
 */
package ru.valvonex.client.media.base;

/**
 * Resource ids of the player's views, filled in by the application at start.
 */
public class VideoPlayerResources {
    /**
     * The nested classes mirror R's drawable, id, layout and string groups, so a reference reads
     * like a platform one.
     */
    public static class R {
        public static class drawable {
            public static int button_pause;
            public static int button_play;
            public static int splash;
        }
        public static class id {
            public static int bottom_avd_text;
            public static int button_play_pause;
            public static int first_screen;
            public static int loader_video;
            public static int pleer_avd_owner;
            public static int pleer_back;
            public static int pleer_quality_video;
            public static int pleer_share;
            public static int progress_time_text;
            public static int time_popuo_text;
            public static int top_avd_panel;
            public static int video_layout;
            public static int video_panel_bottom;
            public static int video_panel_top;
            public static int video_pleer_back;
            public static int video_seek_bar;
            public static int video_title;
        }
        public static class layout {
            public static int time_popup;
        }
        /**
         * QualityCenter reads the six *_quality ids in its constructor, so they must be set before
         * one is built; mid_quality titles QUALITY_LO and low_quality titles QUALITY_MOBILE.
         */
        public static class string {
            public static int avd_bottom_text;
            public static int avd_bottom_text_one;
            public static int content_not_supported;
            public static int error;
            public static int error_ok;
            public static int go_to_avd_owner_q;
            public static int hd_1080_quality;
            public static int hd_720_quality;
            public static int hi_quality;
            public static int low_quality;
            public static int mid_quality;
            public static int no;
            public static int select_quality;
            public static int session_die;
            public static int shq_quality;
            public static int yes;
        }
    }
}
