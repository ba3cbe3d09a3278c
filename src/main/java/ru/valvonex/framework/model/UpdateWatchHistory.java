/*
 * Saves one watch position and then uploads every stored position for the signed-in user. The
 * position is stored before the user check, so entries made while signed out stay in the table and
 * go out with a later run. The table is cleared only after every post returns. If any post throws,
 * all entries stay, including those already sent, and they are sent again next time.
 */
package ru.valvonex.framework.model;

import ru.valvonex.framework.model.value.User;
import ru.valvonex.framework.model.value.WatchHistory;
import ru.valvonex.framework.utils.L;

/**
 * Stores how far a video was watched and sends every stored entry to the server; the ones sent
 * leave the table.
 */
public class UpdateWatchHistory implements Runnable {

    private final WatchHistory mHistory;
    private final ICommonDatabase mDatabase;

    public UpdateWatchHistory(WatchHistory history, ICommonDatabase database) {
        mHistory = history;
        mDatabase = database;
    }

    @Override
    public void run() {
        // A count of 0 means the database has no row for this item yet, so it is inserted.
        if (mDatabase.updateWatchHistory(mHistory) == 0) {
            mDatabase.addWatchHistroies(new WatchHistory[]{mHistory});
        }
        User user = UserController.getInstance().getCurrentUser();
        // With no signed-in user the entry only stays stored.
        if (user == null) {
            return;
        }
        try {
            for (WatchHistory history : mDatabase.getWatchHistories()) {
                // Each entry is sent as its own POST with no shared parameters.
                RequestBuilder builder = new RequestBuilder(true, null);
                builder.putParametr("session", user.session);
                builder.putParametr("id", history.id);
                builder.putParametr("watch_time", history.watch_time);
                BaseRequester.requestPost(BaseRequester.BASE_API + "user/watchhistory/", builder);
            }
            // This is reached only when no post threw, so entries are never dropped unsent.
            mDatabase.clearWatchHistory();
        } catch (Exception e) {
            L.e(e);
        }
    }
}
