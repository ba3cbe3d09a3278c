package ru.valvonex.client.media.base;

import org.json.JSONException;

import java.io.IOException;

/**
 * Registers the device for the DRM-protected (HLS-VCAS) files; false when it cannot play them.
 */
public interface IVcasBinder {
    boolean vcasBind(String deviceId, int gmtOffset, String session) throws JSONException, IOException;
}
