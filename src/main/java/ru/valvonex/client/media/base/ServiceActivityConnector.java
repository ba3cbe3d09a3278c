package ru.valvonex.client.media.base;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import ru.valvonex.framework.utils.L;

/**
 * One side of the talk between the player screen and its service: sends messages to the other
 * side's Messenger. Until that Messenger is known, messages are dropped.
 */
public class ServiceActivityConnector {
    private Messenger messenger;

    public void setMessenger(Messenger messenger) {
        this.messenger = messenger;
    }

    public void sendMessage(int what) {
        sendMessage(what, 0, 0, null);
    }

    public void sendMessage(int what, int arg1, int arg2, Object obj) {
        if (messenger != null) {
            try {
                messenger.send(Message.obtain(null, what, arg1, arg2, obj));
            } catch (RemoteException e) {
                L.e(e);
            }
        }
    }
}
