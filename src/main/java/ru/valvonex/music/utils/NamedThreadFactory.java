/*
 * Delegates to the default thread factory and puts a fixed name in front of each thread's name, so
 * a prefix "io" turns "pool-1-thread-1" into "io pool-1-thread-1".
 */
package ru.valvonex.music.utils;

import android.support.annotation.NonNull;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class NamedThreadFactory implements ThreadFactory {

    private final ThreadFactory mThreadFactory;
    private final String mNamePrefix;

    public NamedThreadFactory(String name) {
        mNamePrefix = name;
        mThreadFactory = Executors.defaultThreadFactory();
    }

    @Override
    public Thread newThread(@NonNull Runnable runnable) {
        // Delegating keeps the default factory's thread group, non-daemon status and normal
        // priority.
        final Thread thread = mThreadFactory.newThread(runnable);
        thread.setName(mNamePrefix + " " + thread.getName());
        return thread;
    }

}
