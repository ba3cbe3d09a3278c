package ru.valvonex.framework;

/**
 * Build switches set by the application at start.
 */
public class BaseBuildConfiguration {
    public static boolean isAmazonEnabled = false;
    public static boolean showAdvertisement = true;
    public static boolean stopAfterPreroll = false;
}
