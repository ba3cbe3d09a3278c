package ru.valvonex.framework.model;

/**
 * Reports what happens to one ad: its views, clicks and skips.
 */
public interface IAvdStatistics {
    void sendAvdSkip(String type);
}
