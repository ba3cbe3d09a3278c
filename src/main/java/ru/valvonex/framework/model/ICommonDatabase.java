package ru.valvonex.framework.model;

import ru.valvonex.framework.model.value.WatchHistory;

/**
 * The app's database as the framework sees it: ads, session data and watch history.
 */
public interface ICommonDatabase extends IAdvDatabase {

    void clearSessionData();

    WatchHistory[] getWatchHistories();

    void addWatchHistroies(WatchHistory[] watchHistories);

    int updateWatchHistory(WatchHistory watchHistory);

    void clearWatchHistory();
}
