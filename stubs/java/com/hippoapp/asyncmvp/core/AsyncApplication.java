/*
 * Stand-in for the asyncmvp library (message bus between views and model layers), which no
 * registry serves. Written from its callers in this app.
 */
package com.hippoapp.asyncmvp.core;

import android.app.Application;

import java.util.List;

/**
 * An Application that hands its model layers to the Presenter. The layers come initialised.
 */
public abstract class AsyncApplication extends Application {

    protected abstract List<Presenter.ModelLayerInterface> getInterfaces();

    @Override
    public void onCreate() {
        super.onCreate();
        Presenter.getInst().start(this, getInterfaces());
    }
}
