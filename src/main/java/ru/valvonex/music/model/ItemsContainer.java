/*
 * Paging state for one list load: its request code, the page being loaded and the last page loaded
 * (both -1 before any page), whether more may load (true at first), request params, and the items
 * gathered so far.
 */
package ru.valvonex.music.model;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class ItemsContainer<T> {

    public boolean canLoadElse;
    public int requestCode;
    public int loadingPage;
    public int lastLoadedPage;
    public Bundle params;
    public List<T> items;

    public ItemsContainer() {
        requestCode = 0;
        canLoadElse = true;
        loadingPage = -1;
        lastLoadedPage = -1;
        this.params = new Bundle();
        this.items = new ArrayList<>();
    }

    public ItemsContainer(final int requestCode) {
        this();
        this.requestCode = requestCode;
    }
}
