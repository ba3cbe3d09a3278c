/*
 * Runnable that passes each constructor argument, in order, to the subclass's sendInner, and does
 * nothing when given a null or empty array.
 */
package ru.valvonex.music.model;

abstract class BaseUniversalSender<T> implements Runnable {
    private final T[] mDatas;

    protected BaseUniversalSender(final T... datas) {
        mDatas = datas;
    }

    private void send(final T data) {
        try {
            // Exceptions are dropped one item at a time, so a failed send does not stop the rest.
            sendInner(data);
        } catch (Exception ignore) {}
    }

    @Override
    public void run() {
        if (mDatas != null && mDatas.length > 0) {
            for (final T data : mDatas) {
                send(data);
            }
        }
    }

    protected abstract void sendInner(final T data) throws Exception;
}
