/*
 * Builds the set of video stream types allowed to use hardware decoders on the current device. It
 * asks DeviceInfo which model and Android release are running, then adds MPEG-4, AVC and H.263, or
 * AVC alone, for each whitelisted pair, and nothing otherwise. The types go into a static set that
 * every call shares and none clears, and callers get a fresh copy of it. The Kindle Fire test
 * stands alone, while the other tests form one else-if chain where only the first matching pair is
 * applied.
 */
package com.drataza;

import android.util.Log;

import java.util.HashSet;
import java.util.Set;

public final class DeviceCapabilities {
    private static final String TAG = "LVDeviceCapabilities";

    // A keeper of set of stream types that allow hardware decoders on this device for decoding.
    private static Set allowedStreamTypes = new HashSet();

    /**
     * Gives the set of allowed stream types.
     * 
     * @return The set of allowed stream types.
     */
    public static Set getAllowedStreamTypes() {
        // Every call re-runs the detection and adds to the shared set; a set keeps one copy of
        // each element and the device does not change, so repeated calls return the same contents.
        Log.v(TAG, "Allowing stream types for hardware codecs !!!");

        // This test is its own if, outside the chain below, so a Kindle Fire on 2.3 still goes
        // through the chain and, unless another pair matches, also reaches the else branch and
        // logs the non-whitelist message even though types were added.
        if (DeviceInfo.isKindleFire() && DeviceInfo.isGingerbread()) {
            allowStreamType(StreamInfo.StreamType.TypeVideoMPEG4);
            allowStreamType(StreamInfo.StreamType.TypeVideoAVC);
            allowStreamType(StreamInfo.StreamType.TypeVideoH263);
            Log.v(TAG, "Detected KindleFire GingerBread: White List !!");
        }
        // Start of the chain; the order matters only when a device passes more than one model
        // test, since just the first matching branch runs.
        if (DeviceInfo.isKindleFireHd() && DeviceInfo.isIceCreamSandwich()) {
            allowStreamType(StreamInfo.StreamType.TypeVideoMPEG4);
            allowStreamType(StreamInfo.StreamType.TypeVideoAVC);
            allowStreamType(StreamInfo.StreamType.TypeVideoH263);
            Log.v(TAG, "Detected KindleFireHD IceCreamSandwich: White List !!");
        } else if (DeviceInfo.isGalaxyTab10_1() && DeviceInfo.isHoneycomb()) {
            allowStreamType(StreamInfo.StreamType.TypeVideoMPEG4);
            allowStreamType(StreamInfo.StreamType.TypeVideoAVC);
            allowStreamType(StreamInfo.StreamType.TypeVideoH263);
            Log.v(TAG, "Detected GalaxyTab HoneyComb: White List !!");
        } else if(DeviceInfo.isGalaxyTab10_1() && DeviceInfo.isIceCreamSandwich()) {
            allowStreamType(StreamInfo.StreamType.TypeVideoMPEG4);
            allowStreamType(StreamInfo.StreamType.TypeVideoAVC);
            allowStreamType(StreamInfo.StreamType.TypeVideoH263);
            Log.v(TAG, "Detected GalaxyTab IceCreamSandwich: White List !!");
        } else if (DeviceInfo.isGalaxyTab2_10_1() && DeviceInfo.isIceCreamSandwich()) {
            allowStreamType(StreamInfo.StreamType.TypeVideoMPEG4);
            allowStreamType(StreamInfo.StreamType.TypeVideoAVC);
            allowStreamType(StreamInfo.StreamType.TypeVideoH263);
            Log.v(TAG, "Detected GalaxyTab 2 IceCreamSandwich: White List !!");
        } else if (DeviceInfo.isGalaxyTab2_10_1() && DeviceInfo.isJellyBean()) {
            allowStreamType(StreamInfo.StreamType.TypeVideoMPEG4);
            allowStreamType(StreamInfo.StreamType.TypeVideoAVC);
            allowStreamType(StreamInfo.StreamType.TypeVideoH263);
            Log.v(TAG, "Detected  GalaxyTab 2 JellyBean: White List !!");
        } else if (DeviceInfo.isXoom1() && DeviceInfo.isHoneycomb()) {
            allowStreamType(StreamInfo.StreamType.TypeVideoMPEG4);
            allowStreamType(StreamInfo.StreamType.TypeVideoAVC);
            allowStreamType(StreamInfo.StreamType.TypeVideoH263);
            Log.v(TAG,"Detected Xoom 1 HoneyComb: White List !!");
        } else if (DeviceInfo.isXoom1() && DeviceInfo.isIceCreamSandwich()) {
            allowStreamType(StreamInfo.StreamType.TypeVideoMPEG4);
            allowStreamType(StreamInfo.StreamType.TypeVideoAVC);
            allowStreamType(StreamInfo.StreamType.TypeVideoH263);
            Log.v(TAG, "Detected Xoom 1 IceCreamSandwich: White List !!");
        } else if (DeviceInfo.isXoom1() && DeviceInfo.isJellyBean()) {
            allowStreamType(StreamInfo.StreamType.TypeVideoMPEG4);
            allowStreamType(StreamInfo.StreamType.TypeVideoAVC);
            allowStreamType(StreamInfo.StreamType.TypeVideoH263);
            Log.v(TAG, "Detected Xoom 1 JellyBean: White List !!");
        } else if (DeviceInfo.isGalaxyS2() && DeviceInfo.isGingerbread()) {
            allowStreamType(StreamInfo.StreamType.TypeVideoAVC);
            Log.v(TAG, "Detected GalaxyS2 GingerBread: White List !!");
        } else if (DeviceInfo.isGalaxyS2() && DeviceInfo.isIceCreamSandwich()) {
            allowStreamType(StreamInfo.StreamType.TypeVideoMPEG4);
            allowStreamType(StreamInfo.StreamType.TypeVideoAVC);
            allowStreamType(StreamInfo.StreamType.TypeVideoH263);
            Log.v(TAG, "Detected GalaxyS2 IceCreamSandwich: White List !!");
        } else if (DeviceInfo.isGalaxyS2() && DeviceInfo.isJellyBean()) {
            allowStreamType(StreamInfo.StreamType.TypeVideoMPEG4);
            allowStreamType(StreamInfo.StreamType.TypeVideoAVC);
            allowStreamType(StreamInfo.StreamType.TypeVideoH263);
            Log.v(TAG, "Detected GalaxyS2 JellyBean: White List !!");
        } else if (DeviceInfo.isGalaxyS3() && DeviceInfo.isIceCreamSandwich()) {
            allowStreamType(StreamInfo.StreamType.TypeVideoAVC);
            Log.v(TAG, "Detected GalaxyS3 IceCreamSandwich: White List !!");
        } else if (DeviceInfo.isGalaxyS3() && DeviceInfo.isJellyBean()) {
            allowStreamType(StreamInfo.StreamType.TypeVideoAVC);
            Log.v(TAG, "Detected GalaxyS3 JellyBean: White List !!");
        } else if (DeviceInfo.isGalaxyNote10_1() && DeviceInfo.isIceCreamSandwich()) {
            allowStreamType(StreamInfo.StreamType.TypeVideoAVC);
            Log.v(TAG, "Detected GalaxyNote10d11 IceCreamSandwich: White List !!");
        } else if (DeviceInfo.isNexus7() && DeviceInfo.isJellyBean()) {
            allowStreamType(StreamInfo.StreamType.TypeVideoAVC);
            Log.v(TAG, "Detected Nexus7 JellyBean: White List !!");
        } else if (DeviceInfo.isGalaxyNexus() && DeviceInfo.isIceCreamSandwich()) {
            allowStreamType(StreamInfo.StreamType.TypeVideoAVC);
            Log.v(TAG, "Detected Galaxy Nexus IceCreamSandwich: White List !!");
        } else if (DeviceInfo.isGalaxyNexus() && DeviceInfo.isJellyBean()) {
            allowStreamType(StreamInfo.StreamType.TypeVideoAVC);
            Log.v(TAG, "Detected Galaxy Nexus JellyBean: White List !!");
        } else if (DeviceInfo.isSonyXperiaS() && DeviceInfo.isIceCreamSandwich()) {
            allowStreamType(StreamInfo.StreamType.TypeVideoAVC);
            Log.v(TAG, "Detected Sony Xperia S IceCreamSandwich: White List !!");
        } else if (DeviceInfo.isSonyXperiaS() && DeviceInfo.isJellyBean()) {
            allowStreamType(StreamInfo.StreamType.TypeVideoAVC);
            Log.v(TAG, "Detected Sony Xperia S JellyBean: White List !!");
        } else if (DeviceInfo.isHtcDesire() && DeviceInfo.isFroyo()) {
            allowStreamType(StreamInfo.StreamType.TypeVideoAVC);
            Log.v(TAG, "Detected HTC desire Froyo: White List !!");
        } else if (DeviceInfo.isHtcDesireHd() && DeviceInfo.isGingerbread()) {
            allowStreamType(StreamInfo.StreamType.TypeVideoAVC);
            Log.v(TAG, "Detected HTC desireHD GingerBread: White List !!");
        } else if (DeviceInfo.isHtcSensation() && DeviceInfo.isIceCreamSandwich()) {
            allowStreamType(StreamInfo.StreamType.TypeVideoAVC);
            Log.v(TAG, "Detected HTC sensation IceCreamSandwich: White List !!");
        } else if (DeviceInfo.isAsusTransformerPrime() && DeviceInfo.isJellyBean()) {
            allowStreamType(StreamInfo.StreamType.TypeVideoAVC);
            Log.v(TAG, "Detected Asus Transformer Prime JellyBean: White List !!");
        } else {
            // Playing safe, not allowing hardware on all other devices !!!
            Log.v(TAG, "Detected non white list configuration");
        }

        // Returns a copy so callers that add or remove entries cannot change the shared set seen
        // by later calls; an unmatched device gets an empty set, or whatever earlier calls had
        // added.
        return (new HashSet(allowedStreamTypes));
    }

    /**
     * Only writer of the shared set; adding a type already present has no effect.
     */
    private static void allowStreamType(StreamInfo.StreamType streamType) {
        allowedStreamTypes.add(streamType);
    }

    /**
     * Plain negation of DeviceInfo.isHtcSensation, so it logs the same match message when the
     * model is a Sensation.
     */
    public static boolean isNotHtcSensation() {
        return !DeviceInfo.isHtcSensation();
    }
}
