package ru.valvonex.client.view.widget.images.loader;

/**
 * The framework's background task: the platform's AsyncTask, with its executors.
 */
public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {
}
