package ru.valvonex.framework.model;

/**
 * What the framework needs to know of the app: its version and platform (subsite) numbers.
 */
public interface IAppInfo {
    int getVersion();

    int getPlatform();

    String getAdvPlatform();
}
