/*
 * Identifies the running device and Android release from android.os.Build so callers can whitelist
 * hardware decoding. Each model test loops over a fixed string table and returns true on the first
 * case-insensitive equal match, logging it; a few tests then try a second table as lowercase
 * prefixes. Some tables are compared with Build.DEVICE and the rest with Build.MODEL, whatever
 * their names say. The release tests check the start of Build.VERSION.RELEASE, and nothing is
 * cached, so every call reads Build and logs again.
 */
package com.drataza;

import android.util.Log;

public final class DeviceInfo {

    private static final String TAG = "LVDeviceInfo";

    /**
     * Compared with Build.MODEL by isKindleFire, ignoring case, so "kindle fire" also counts.
     */
    private static final String[] KINDLE_FIRE_MODELS      = new String[] {"Kindle Fire", "Amazon Kindle Fire"};
    private static final String[] KINDLE_FIRE_HD_MODELS   = new String[] {"KFTT"};
    /**
     * Compared with Build.DEVICE, not MODEL, by isXoom1.
     */
    private static final String[] XOOM_DEVICES            = new String[] {"stingray", "umts_everest", "umts_hubble", "wifi_hubble", "wingray"};
    /**
     * Despite its name, isGalaxyS2 compares this table with Build.DEVICE, so it matches only when
     * the device name equals one of these codes.
     */
    private static final String[] GALAXY_S2_MODELS        = new String[] {"GT-I9100", "GT-I9100M", "GT-I9100P", "GT-I9100T", "SC-02C", "SGH-I777", "SHW-M250K", "SHW-M250L", "SHW-M250S"};
    private static final String[] GALAXY_S3_MODELS        = new String[] {"GT-I9300", "GT-I9305", "GT-I9308", "SGH-I747", "SGH-T999", "SGH-N035", "SPH-L710", "SCH-R530U", "SCH-I535", "SHW-M440S"};
    /**
     * Compared with Build.DEVICE in isGalaxyTab10_1, unlike the Galaxy Tab 2 table below, which
     * isGalaxyTab2_10_1 compares with Build.MODEL.
     */
    private static final String[] GALAXY_TAB_10_1_DEVICES = new String[] {"GT-P7100", "GT-P7500", "GT-P7500D", "GT-P7500R", "GT-P7501", "GT-P7510", "GT-P7511", "SCH-I905"};
    private static final String[] GALAXY_TAB_2_10_1_MODELS = new String[] {"GT-P5110", "GT-P5113", "GT-P5100"};
    private static final String[] GALAXY_NOTE_MODELS      = new String[] {"GT-N7005", "SGH-T879", "SGH-I717D", "SC-05D", "SGH-I717", "SGCH-I889", "SHV-E160K", "GT-I9228", "SHV-E160L", "SHV-E160S", "GT-N7000", "GT-I9220"};
    private static final String[] GALAXY_NOTE_2_MODELS    = new String[] {"SCH-N719", "SGH-T889", "GT-N7105T", "GT-N7102", "SGH-N025", "GT-N7105", "SCH-I605", "GT-N7108", "SCH-R950", "SPH-L900", "SGH-I317", "SHV-E250S", "GT-N7100"};
    private static final String[] GALAXY_NOTE_10_1_MODELS = new String[] {"SCH-I925U", "SCH-I925", "SHV-E230L", "SHV-E230S", "GT-N8000", "GT-N8010", "SHW-M480K", "SHW-M480S", "SHW-M480W"};
    /**
     * Compared with Build.MODEL, not DEVICE, by isNexus7, before NEXUS_7_MODEL_PREFIXES is tried
     * as a prefix.
     */
    private static final String[] NEXUS_7_DEVICES         = new String[] {"ME370T", "grouper"};
    private static final String[] NEXUS_7_MODEL_PREFIXES  = new String[] {"Nexus 7"};
    private static final String[] GALAXY_NEXUS_MODELS     = new String[] {"Galaxy Nexus", "Nexus 3", "Galaxy X", "Nexus CDMA", "Nexus Prime", "DROID Prime"};
    /**
     * Like the Nexus 7 and Desire HD device tables, these are compared in full with Build.MODEL;
     * the prefix table after it is tried only if none is equal.
     */
    private static final String[] HTC_SENSATION_DEVICES   = new String[] {"2710E", "X315", "Z710E"};
    private static final String[] HTC_SENSATION_PREFIXES  = new String[] {"HTC Sensation"};
    private static final String[] HTC_DESIRE_HD_DEVICES   = new String[] {"A9191", "001HT"};
    private static final String[] HTC_DESIRE_HD_PREFIXES  = new String[] {"DESIRE HD", "HTC Desire HD"};
    private static final String[] EMPTY_STRING_ARRAY      = new String[] {};
    private static final String[] HTC_DESIRE_S_MODELS = new String[] {"HTC Desire S"};
    private static final String[] HTC_DESIRE_MODELS       = new String[] {"HTC Desire"};
    private static final String[] XPERIA_S_MODELS = new String[] {"LT26", "LT26i"};
    private static final String[] XPERIA_S_PREFIXES = new String[] {"Xperia S", "nozomi", "Arc HD"};
    private static final String[] ASUS_TRANSFORMER_PRIME_MODELS = new String[] {"Transformer Prime TF201"};

    /**
     * e.g. model "Amazon Kindle Fire" equals the second entry and returns true; "Kindle Fire HD"
     * equals neither and returns false.
     */
    public static boolean isKindleFire() {
        final String model = android.os.Build.MODEL;
        // Read only so it can appear in the log line.
        final String deviceId = android.os.Build.DEVICE;

        for (String kindleFireModel : KINDLE_FIRE_MODELS)
        {
            if (model.equalsIgnoreCase(kindleFireModel))
            {
                Log.v(TAG, "Device is Kindle Fire : model : " + model + " device id : " + deviceId);
                return true;
            }
        }
        return false;
    }

    public static boolean isKindleFireHd() {
        final String model = android.os.Build.MODEL;
        final String deviceId = android.os.Build.DEVICE;

        for (String kindleFireHdModel : KINDLE_FIRE_HD_MODELS)
        {
            if (model.equalsIgnoreCase(kindleFireHdModel))
            {
                Log.v(TAG, "Device is Kindle Fire HD : model : " + model + " device id : " + deviceId);
                return true;
            }
        }
        return false;
    }

    public static boolean isGalaxyTab10_1() {
        final String deviceId = android.os.Build.DEVICE;
        for (String device : GALAXY_TAB_10_1_DEVICES) {
            if (deviceId.equalsIgnoreCase(device))
            {
                Log.v(TAG, "Device is Galaxy Tab 10.1 : " + deviceId);
                return true;
            }
        }

        return false;
    }

    public static boolean isGalaxyTab2_10_1() {
        final String model = android.os.Build.MODEL;
        for (String galaxyTabModel : GALAXY_TAB_2_10_1_MODELS) {
            if (model.equalsIgnoreCase(galaxyTabModel)) {
                Log.v(TAG, "Device is Galaxy Tab 2 10.1: " + model);
                return true;
            }
        }
        return false;
    }

    public static boolean isXoom1() {
        final String deviceId = android.os.Build.DEVICE;

        for (String xoomId : XOOM_DEVICES) {
            if (deviceId.equalsIgnoreCase(xoomId))
            {
                Log.v(TAG, "Device is Xoom 1 : " + deviceId);
                return true;
            }
        }

        return false;
    }

    public static boolean isGalaxyS2() {
        final String deviceId = android.os.Build.DEVICE;

        for (String galaxyS2Device : GALAXY_S2_MODELS)
        {
            if (deviceId.equalsIgnoreCase(galaxyS2Device))
            {
                Log.v(TAG, "Device is Galaxy S2 : " + deviceId);
                return true;
            }
        }

        return false;
    }

    public static boolean isGalaxyS3() {
        final String model = android.os.Build.MODEL;

        for (String galaxyS3Model : GALAXY_S3_MODELS)
        {
            if (model.equalsIgnoreCase(galaxyS3Model))
            {
                Log.v(TAG, "Device is Galaxy S3 : " + model);
                return true;
            }
        }

        return false;
    }

    public static boolean isGalaxyNote10_1() {
        final String model = android.os.Build.MODEL;

        for (String galaxyNoteModel : GALAXY_NOTE_10_1_MODELS)
        {
            if (model.equalsIgnoreCase(galaxyNoteModel))
            {
                Log.v(TAG, "Device is Galaxy Note 10.1 : " + model);
                return true;
            }
        }

        return false;
    }

    public static boolean isNexus7() {
        final String model = android.os.Build.MODEL;

        // Compares MODEL with entries named as devices, so "grouper" matches only if it is the
        // model string.
        for(String nexus7Device : NEXUS_7_DEVICES) {
            if (model.equalsIgnoreCase(nexus7Device)) {
                Log.v(TAG, "Device is Nexus 7: " + model);
                return true;
            }
        }

        // Lowercases both sides and tests startsWith, so a model "Nexus 7 (2013)" matches the
        // "Nexus 7" prefix; model keeps its original case for the log message.
        for(String nexus7Model : NEXUS_7_MODEL_PREFIXES) {
            final String finalNexus7ModelPrefix = nexus7Model.toLowerCase();
            final String modelIdLowerCase = model.toLowerCase();

            if (modelIdLowerCase.startsWith(finalNexus7ModelPrefix)) {
                Log.v(TAG, "Device is Nexus 7: " + model);
                return true;
            }
        }

        return false;
    }

    public static boolean isGalaxyNexus() {
        final String model = android.os.Build.MODEL;

        for (String galaxyNexusModel : GALAXY_NEXUS_MODELS)
        {
            if (model.equalsIgnoreCase(galaxyNexusModel))
            {
                Log.v(TAG, "Device is Galaxy Nexus: " + model);
                return true;
            }
        }

        return false;
    }

    public static boolean isHtcSensation() {
        final String model = android.os.Build.MODEL;
        for(String device : HTC_SENSATION_DEVICES) {
            if (model.equalsIgnoreCase(device)) {
                Log.v(TAG, "Device is HTC sensation: " + model);
                return true;
            }
        }

        // Prefix pass: any model starting with "htc sensation" in any case, such as "HTC Sensation
        // XE", returns true.
        for(String modelName : HTC_SENSATION_PREFIXES) {
            final String finalModelName = modelName.toLowerCase();
            final String modelIdLowerCase = model.toLowerCase();

            if (modelIdLowerCase.startsWith(finalModelName)) {
                Log.v(TAG, "Device is HTC sensation: " + model);
                return true;
            }
        }

        return false;
    }

    public static boolean isHtcDesireHd() {
        final String model = android.os.Build.MODEL;

        for(String device : HTC_DESIRE_HD_DEVICES) {
            if (model.equalsIgnoreCase(device)) {
                Log.v(TAG, "Device is HTC desire HD: " + model);
                return true;
            }
        }

        // "HTC Desire HD A9191" passes this prefix test even though it equals no device entry.
        for(String modelPrefix : HTC_DESIRE_HD_PREFIXES) {
            final String finalModelPrefix = modelPrefix.toLowerCase();
            final String modelIdLowerCase = model.toLowerCase();

            if (modelIdLowerCase.startsWith(finalModelPrefix)) {
                Log.v(TAG, "Device is HTC desire HD: " + model);
                return true;
            }
        }

        return false;
    }

    public static boolean isHtcDesire() {
        final String model = android.os.Build.MODEL;

        // Exact comparison only, so "HTC Desire S" or "HTC Desire HD" return false here.
        for (String htcDesireModel : HTC_DESIRE_MODELS) {
            if (model.equalsIgnoreCase(htcDesireModel))
            {
                Log.v(TAG, "Device is HTC Desire : " + model);
                return true;
            }
        }

        return false;
    }

    public static boolean isSonyXperiaS() {
        final String model = android.os.Build.MODEL;
        for (String xperiaSModel : XPERIA_S_MODELS) {
            if (model.equalsIgnoreCase(xperiaSModel)) {
                Log.v(TAG, "Device is SONY XPERIA S: " + model);
                return true;
            }
        }

        // e.g. "LT26i" matches the exact table above; a model starting with "Xperia S" in any case
        // matches here.
        for(String modelName : XPERIA_S_PREFIXES) {
            final String finalModelName = modelName.toLowerCase();
            final String modelIdLowerCase = model.toLowerCase();

            if (modelIdLowerCase.startsWith(finalModelName)) {
                Log.v(TAG, "Device is SONY XPERIA S: " + model);
                return true;
            }
        }
        return false;
    }

    public static boolean isAsusTransformerPrime() {
        final String model = android.os.Build.MODEL;
        for (String asusTransformerPrimeModel : ASUS_TRANSFORMER_PRIME_MODELS) {
            if (model.equalsIgnoreCase(asusTransformerPrimeModel)) {
                Log.v(TAG, "Device is Asus Transformer Prime : " + model);
                return true;
            }
        }
        return false;
    }

    /**
     * Every release test goes through here, so the release is logged on each call.
     */
    private static String getOsVersion() {
        final String osVersion = android.os.Build.VERSION.RELEASE;
        Log.v(TAG, "OSVersion = " + osVersion);
        return osVersion;
    }

    public static boolean isFroyo() {
        // e.g. "2.2.1" counts as Froyo.
        return getOsVersion().startsWith("2.2");
    }

    public static boolean isGingerbread() {
        return getOsVersion().startsWith("2.3");
    }

    public static boolean isHoneycomb() {
        // Any 3.x release, e.g. "3.2", counts as Honeycomb.
        return getOsVersion().startsWith("3.");
    }

    public static boolean isIceCreamSandwich() {
        // "4.0.4" counts as Ice Cream Sandwich; "4.1.2" does not.
        return getOsVersion().startsWith("4.0");
    }

    public static boolean isJellyBean() {
        // Accepts 4.1.x and 4.2.x only; on a "4.2.2" release the first test fails, so the version
        // is read and logged a second time, and "4.3" returns false.
        return getOsVersion().startsWith("4.1") || getOsVersion().startsWith("4.2");
    }
}
