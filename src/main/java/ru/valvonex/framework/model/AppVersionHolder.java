/*
 * Fetches the app info from the server on a background thread and hands it to callers. Callbacks
 * arrive through a main-thread Handler, or getInfoSync blocks for up to WAIT_SECONDS. load()
 * starts each fetch; all three entry points share sInfo, the current latch sLoaded and the queue
 * of waiting listeners, guarded by the class lock. deliver() publishes a result only if its latch
 * is still the current one, so only the newest load counts.
 */
package ru.valvonex.framework.model;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import ru.valvonex.framework.utils.BaseConstants;
import ru.valvonex.framework.utils.L;

/**
 * Loads the app info once per start. Without an answer the defaults stand (music on, no
 * analytics id).
 */
public class AppVersionHolder {

    public interface IAppVersionistener {
        void onInfo(AppVersionInfo info);
    }

    /**
     * This is the most getInfoSync waits on the latch. After that it returns sInfo if set by then,
     * else defaults.
     */
    private static final long WAIT_SECONDS = 10;

    private static AppVersionInfo sInfo;
    private static CountDownLatch sLoaded;
    private static final List<IAppVersionistener> sListeners = new ArrayList<IAppVersionistener>();

    /**
     * Each call clears sInfo and replaces the latch, so an earlier load still running is dropped
     * in deliver. Listeners already queued are kept and served by this newest load.
     */
    public static synchronized void load() {
        sInfo = null;
        final CountDownLatch loaded = new CountDownLatch(1);
        sLoaded = loaded;
        new Thread(new Runnable() {
            @Override
            public void run() {
                AppVersionInfo info;
                try {
                    RequestBuilder builder = new RequestBuilder(false, null);
                    builder.putParametr("app_version", BaseConstants.APP_INFO.getVersion());
                    builder.putParametr("subsite", BaseConstants.APP_INFO.getPlatform());
                    info = new AppVersionInfo(BaseRequester.requestObject(BaseRequester.BASE_API + "appinfo/", builder));
                } catch (Exception e) {
                    L.e(e);
                    info = new AppVersionInfo();
                }
                deliver(info, loaded);
            }
        }, "app-info").start();
    }

    private static void deliver(final AppVersionInfo info, CountDownLatch loaded) {
        final List<IAppVersionistener> listeners;
        synchronized (AppVersionHolder.class) {
            // A stale load whose latch was replaced by a later load() returns here. Its latch is
            // never counted down.
            if (loaded != sLoaded) {
                return;
            }
            sInfo = info;
            // The listeners are copied and cleared under the lock, so they run outside it and each
            // queued one is called once.
            listeners = new ArrayList<IAppVersionistener>(sListeners);
            sListeners.clear();
        }
        // This counts down before the main-thread post, so getInfoSync can return before the
        // listeners have run.
        loaded.countDown();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (IAppVersionistener listener : listeners) {
                    listener.onInfo(info);
                }
            }
        });
    }

    /**
     * Calls the listener on the main thread once the info is there.
     */
    public static void getInfo(final IAppVersionistener listener) {
        final AppVersionInfo info;
        synchronized (AppVersionHolder.class) {
            info = sInfo;
            // Until a load delivers, the listener waits in the queue. If load() is never called,
            // it is never called back.
            if (info == null) {
                sListeners.add(listener);
                return;
            }
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onInfo(info);
            }
        });
    }

    /**
     * The info, waiting for the running load if needed; the defaults when none comes.
     */
    public static AppVersionInfo getInfoSync() {
        CountDownLatch loaded;
        synchronized (AppVersionHolder.class) {
            loaded = sLoaded;
        }
        try {
            // loaded is null only when load() was never called. In that case there is no wait, and
            // the defaults are returned.
            if (loaded != null) {
                loaded.await(WAIT_SECONDS, TimeUnit.SECONDS);
            }
        } catch (InterruptedException e) {
            // This restores the interrupt flag for the caller, then falls through to return
            // whatever is stored.
            Thread.currentThread().interrupt();
        }
        synchronized (AppVersionHolder.class) {
            // A new default object is returned and not stored, so a later delivery still sets
            // sInfo.
            return sInfo != null ? sInfo : new AppVersionInfo();
        }
    }
}
