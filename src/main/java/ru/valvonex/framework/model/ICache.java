package ru.valvonex.framework.model;

/**
 * Storage of marshalled responses by request URL.
 */
public interface ICache {
    byte[] getCacherData(String url);

    byte[] getCacherData(String url, long maxAge);

    void saveCacherData(String url, byte[] data);

    void saveCacherData(String url, String recId, byte[] data);
}
