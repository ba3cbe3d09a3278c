/*
 * Callback that changes volume in the direction given by the flag, up when true.
 */
package ru.valvonex.music.media;

public interface IVolumeChanger {
    void changeVolume(boolean up);
}
