/*
 * getInstance lazily creates one shared holder for the last FvodData set on it, and the holder
 * answers for that data's products, its options, and whether the offer is still active. While no
 * data is set, each getter returns null and isFvodActive returns false. requestUpdate only posts
 * message 2175 to the Presenter.
 */
package ru.valvonex.music.model;

import com.hippoapp.asyncmvp.core.Presenter;

import java.util.Calendar;
import java.util.List;

import ru.valvonex.music.model.value.FvodData;
import ru.valvonex.music.model.value.FvodOptions;
import ru.valvonex.music.model.value.MusicProduct;

public class FvodController {

    private static FvodController instance = null;

    private static final Object sync = new Object();

    private FvodData mFvodData;

    public FvodController() {
        super();
    }

    public static FvodController getInstance() {
        // The second check inside the lock means two threads that race past the first check still
        // create only one instance.
        if (instance == null) {
            synchronized (sync) {
                if (instance == null) instance = new FvodController();
            }
        }
        return instance;
    }

    public void setFvodData(final FvodData fvodData) {
        this.mFvodData = fvodData;
    }

    public FvodData getFvodData(){
        return mFvodData;
    }

    public List<MusicProduct> getFvodProducts(){
        return mFvodData == null ? null : mFvodData.products;
    }

    public FvodOptions getFvodOptions(){
        return mFvodData == null ? null : mFvodData.fvodOptions;
    }

    public boolean isFvodActive() {
        return mFvodData == null ? false : isActive(mFvodData.fvodOptions);
    }

    public static boolean isActive(final FvodOptions options) {
        boolean result = false;
        if (options != null) {
            final Calendar c = Calendar.getInstance();
            // Active only while the current time in milliseconds is strictly below options.to, so
            // from that moment on the result is false.
            if (c.getTimeInMillis() < options.to)
                result =  true;
        }
        return result;
    }

    public static void requestUpdate() {
        Presenter.getInst().sendModelMessage(2175);
    }
}
