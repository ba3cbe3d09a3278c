package ru.valvonex.music.model.loader;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * <pre>
 * Basic class that runs multi-data load runnables in parallel threads and waits until all of them finish.
 * There are loading data runnables good for sync call in method 'run'.
 * NOTE: Pay attention that this class intended for sync call
 * and it isn't started automatically on instantiation. For starting runnable call 'run' method manually!
 * </pre>
 */
public class MultiloadRunnable implements Runnable {
    public Runnable[] itemsLoads = null;

    public MultiloadRunnable(boolean sync, Runnable... runnables) {
        itemsLoads = runnables;
    }

    public MultiloadRunnable(Runnable... runnables) {
        itemsLoads = runnables;
    }

    @Override
    public void run() {
        // A null array returns at once and an empty one starts no threads.
        if (itemsLoads == null) return;

        List<Loader> loaders = new ArrayList<>();
        for (Runnable runnable : itemsLoads) {
            Loader loader = new Loader(runnable);
            loaders.add(loader);

            Thread loadThread = new Thread(loader);
            // For example, a main thread at priority 5 gives workers priority 4, while one at
            // MIN_PRIORITY (1) leaves workers at 1.
            int priority = Looper.getMainLooper().getThread().getPriority();
            if (priority - 1 >= Thread.MIN_PRIORITY) {
                priority--;
            }
            loadThread.setPriority(priority); //Lower priority than the main thread
            loadThread.start();
        }

        // Waits in list order. Each isFinish check happens under that loader's own lock, so a
        // loader that already finished is seen without waiting and no notification is lost.
        for (Loader l : loaders) {
            synchronized (l) {
                while (!l.isFinish) {
                    try {
                        l.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    class Loader implements Runnable {
        private Runnable itemsLoad;
        public volatile boolean isFinish = false;

        public Loader(Runnable l) {
            itemsLoad = l;
        }

        @Override
        public void run() {
            // The whole load runs while holding this lock, so the waiting caller cannot check
            // isFinish until the load has ended.
            synchronized (this) {
                itemsLoad.run();
                isFinish = true;
                this.notifyAll();
            }
        }
    }
}
