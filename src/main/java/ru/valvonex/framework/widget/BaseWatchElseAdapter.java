package ru.valvonex.framework.widget;

import android.widget.BaseAdapter;

/**
 * Adapter of the player's video galleries: it takes its items as an array, knows the video after
 * the current one, and can take D-pad keys while it has the focus.
 */
public abstract class BaseWatchElseAdapter<T> extends BaseAdapter {

    public abstract void setData(T[] data);

    @Override
    public abstract T getItem(int position);

    public abstract T getNextVideo();

    /**
     * Each returns true when the adapter used the key.
     */
    public abstract boolean onDPadCenter();

    public abstract boolean onDPadLeft();

    public abstract boolean onDPadRight();

    public abstract void setFocus();

    public abstract void removeFocus();
}
