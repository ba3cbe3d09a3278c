/*
 * Reads and records shown ads per watched item and column. Factory is Parcelable so the way to
 * open the database can travel in a parcel.
 */
package ru.valvonex.framework.model;

import android.os.Parcelable;

import ru.valvonex.framework.model.value.Avd;
import ru.valvonex.framework.model.value.PreviousData;

/**
 * The log of shown ads, for frequency caps.
 */
public interface IAdvDatabase {

    interface Factory extends Parcelable {
        IAdvDatabase create();
    }

    PreviousData getPrevious(String column);

    String[] getIds(String watchedId, String column);

    long lastAdv();

    void addAvd(Avd avd, String watchedId, String site);
}
