package ru.valvonex.framework.model;

/**
 * <pre>
 * Basic class that runs multi-data load runnables one after another, in order, on the calling thread.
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
        // A null array returns at once. The items run one after another in array order, so a
        // later step may rely on what an earlier one did.
        if (itemsLoads == null) return;

        for (Runnable runnable : itemsLoads) {
            runnable.run();
        }
    }
}
