/*
 * Reads and writes three playback settings in PreferencesManager: video quality, auto-save of
 * watched items, and Wi-Fi-only loading. Each setter and getter goes straight to the store under
 * its key, so no value is cached in this class.
 */
package ru.valvonex.music.model;

import com.hippoapp.asyncmvp.core.PreferencesManager;

public class VIPSettings {
    //Quality
    public static final String PREF_QUALITY = "pref_quality";
    public static final int QUALITY_AUTO    = 0; //попытка открыть в максимальном качестве, в котором получим ссылку
    public static final int QUALITY_DEFAULT = 1; //обычное качество
    public static final int QUALITY_HD      = 2; //hd - нужен vip



    //AutoSave
    public static final String PREF_AUTO_SAVE = "pref_save_watched";


    //Wi-Fi
    public static final String PREF_LOAD_ONLY_VIA_WIFI = "load_only_via_wifi";


    //************ Mutators *********************************************************************
    public static void setQuality(final int quality) {
        // Any int is stored. Neither this setter nor getQuality checks it against the three
        // QUALITY constants.
        PreferencesManager.getInst().put(PREF_QUALITY, quality);
    }

    public static void setAutoSave(final boolean autoSave) {
        PreferencesManager.getInst().put(PREF_AUTO_SAVE, autoSave);
    }

    public static void setViaWifiOnly(final boolean viaWifiOnly) {
        PreferencesManager.getInst().put(PREF_LOAD_ONLY_VIA_WIFI, viaWifiOnly);
    }


    //************ Accessors ********************************************************************
    public static int getQuality() {
        // When nothing is stored, quality reads as QUALITY_AUTO.
        return PreferencesManager.getInst().get(PREF_QUALITY, QUALITY_AUTO);
    }

    public static boolean isAutosave() {
        // When nothing is stored, auto-save reads as false.
        return PreferencesManager.getInst().get(PREF_AUTO_SAVE, false);
    }

    public static boolean isViaWifiOnly() {
        // When nothing is stored this reads as true, so loading is limited to Wi-Fi until
        // setViaWifiOnly(false) is called.
        return PreferencesManager.getInst().get(PREF_LOAD_ONLY_VIA_WIFI, true);
    }

    public static void clearSettings() {

    }
}
