/*
 * Stand-in for the asyncmvp library (message bus between views and model layers), which no
 * registry serves. Written from its callers in this app.
 */
package com.hippoapp.asyncmvp.core;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The message bus. A model message is offered to every model layer on a background thread; a
 * view message reaches every subscribed view on the main thread.
 */
public class Presenter {

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    public @interface ModelLayer {
    }

    public interface ModelLayerInterface {
        boolean handleMessage(Message message);

        void init(Context context);

        Object getStatus();
    }

    private static final Presenter INSTANCE = new Presenter();

    private final List<Handler.Callback> subscribers = new CopyOnWriteArrayList<Handler.Callback>();
    private List<ModelLayerInterface> layers = new ArrayList<ModelLayerInterface>();
    private Context context;
    private Handler modelHandler;
    private Handler viewHandler;

    public static Presenter getInst() {
        return INSTANCE;
    }

    synchronized void start(Context context, List<ModelLayerInterface> layers) {
        this.context = context.getApplicationContext();
        this.layers = new ArrayList<ModelLayerInterface>(layers);
        if (modelHandler == null) {
            HandlerThread thread = new HandlerThread("presenter-model");
            thread.start();
            modelHandler = new Handler(thread.getLooper());
        }
        viewHandler = new Handler(Looper.getMainLooper());
    }

    public Context getApplicationContext() {
        return context;
    }

    public void subscribe(Handler.Callback callback) {
        if (!subscribers.contains(callback)) {
            subscribers.add(callback);
        }
    }

    public void unsubscribe(Handler.Callback callback) {
        subscribers.remove(callback);
    }

    private static Message obtain(int what, int arg1, int arg2, Object obj, Bundle data) {
        Message message = new Message();
        message.what = what;
        message.arg1 = arg1;
        message.arg2 = arg2;
        message.obj = obj;
        if (data != null) {
            message.setData(data);
        }
        return message;
    }

    public void sendModelMessage(int what) {
        sendModelMessage(what, 0, 0, null, null);
    }

    public void sendModelMessage(int what, Object obj) {
        sendModelMessage(what, 0, 0, obj, null);
    }

    public void sendModelMessage(int what, int arg1, int arg2, Object obj) {
        sendModelMessage(what, arg1, arg2, obj, null);
    }

    public void sendModelMessage(int what, int arg1, int arg2, Object obj, Bundle data) {
        final Message message = obtain(what, arg1, arg2, obj, data);
        modelHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ModelLayerInterface layer : layers) {
                    layer.handleMessage(message);
                }
            }
        });
    }

    public void sendViewMessage(int what) {
        sendViewMessage(what, 0, 0, null, null);
    }

    public void sendViewMessage(int what, Object obj) {
        sendViewMessage(what, 0, 0, obj, null);
    }

    public void sendViewMessage(int what, int arg1, int arg2, Object obj) {
        sendViewMessage(what, arg1, arg2, obj, null);
    }

    public void sendViewMessage(int what, int arg1, int arg2, Object obj, Bundle data) {
        final Message message = obtain(what, arg1, arg2, obj, data);
        viewHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Handler.Callback subscriber : subscribers) {
                    subscriber.handleMessage(message);
                }
            }
        });
    }
}
