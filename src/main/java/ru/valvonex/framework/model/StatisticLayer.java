/*
 * Turns model messages into tracker events of the form {"name", "props"}. handleMessage builds
 * each event on the presenter's thread and posts the network send to its own HandlerThread,
 * created in init. init must run before the first message, or mHandler is still null.
 */
package ru.valvonex.framework.model;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.hippoapp.asyncmvp.core.Presenter;

import org.json.JSONException;
import org.json.JSONObject;

import ru.valvonex.framework.model.value.Avd;
import ru.valvonex.framework.utils.L;

/**
 * Sends the app's own statistics events to the server's tracker: finished downloads (model
 * message 6140 with the event's parameters) and skipped ads (6141).
 */
@Presenter.ModelLayer
public class StatisticLayer implements Presenter.ModelLayerInterface {

    public static final int MSG_CONTENT_DOWNLOADED = 6140;
    public static final int MSG_AVD_SKIPPED = 6141;

    private Handler mHandler;

    /**
     * Sends the skip through the presenter as a model message, so it reaches handleMessage here.
     */
    public static void skipAdd(Avd avd) {
        Presenter.getInst().sendModelMessage(MSG_AVD_SKIPPED, avd);
    }

    @Override
    public void init(Context context) {
        // A separate thread keeps the network send from blocking message handling.
        HandlerThread thread = new HandlerThread("statistics");
        thread.start();
        mHandler = new Handler(thread.getLooper());
    }

    @Override
    public Object getStatus() {
        return null;
    }

    @Override
    public boolean handleMessage(Message message) {
        try {
            JSONObject props = new JSONObject();
            String name;
            if (message.what == MSG_CONTENT_DOWNLOADED) {
                name = "content_download";
                Bundle data = message.getData();
                // Every extra of the message's Bundle becomes one property of the event.
                for (String key : data.keySet()) {
                    props.put(key, data.get(key));
                }
            } else if (message.what == MSG_AVD_SKIPPED) {
                Avd avd = (Avd) message.obj;
                name = "avd_skip";
                props.put(Avd.CAMPAIGN_ID, avd.campaign_id);
                props.put(Avd.ORDER_ID, avd.order_id);
                props.put(Avd.TYPE, avd.type);
            } else {
                // Returns false for other message codes, so other layers can handle them.
                return false;
            }
            // The event is turned into a final string before posting, so the runnable holds no
            // mutable state.
            final String event = new JSONObject().put("name", name).put("props", props).toString();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        BaseRequester.sendGrootTrack(event);
                    } catch (Exception e) {
                        L.e(e);
                    }
                }
            });
            return true;
        } catch (JSONException e) {
            L.e(e);
            return false;
        }
    }
}
