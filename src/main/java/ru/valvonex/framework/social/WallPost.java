package ru.valvonex.framework.social;

/**
 * Links that posts to social walls carry.
 */
public class WallPost {

    public static final String SHARE_URL = "http://videoservice.example/watch/";

    /**
     * Page of the content with this id, on the host without "www.".
     */
    public static String getShareLinkNoWWW(int contentId) {
        return SHARE_URL + contentId;
    }
}
