package ru.valvonex.framework.utils;

/**
 * Stand-in for the TNS audience counter: the service is not reached; the last application open
 * is kept.
 */
public class TnsHelper {
    public static int lastOpen;

    public static void openApplication(int random) {
        lastOpen = random;
    }
}
