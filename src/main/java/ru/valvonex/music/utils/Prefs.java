/*
 * Holds a single preference key constant whose value is its own name.
 */
package ru.valvonex.music.utils;

public class Prefs {
    public static final String MENU_SHOW_VK = "MENU_SHOW_VK";
}
