/*
 * Subclasses supply only loadInBackground. The field below holds whatever was last delivered, and
 * on each start it decides between redelivering it and loading again.
 */
package app.sync;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

/**
 * A loader of one web API answer: it loads once and gives the same answer again when it restarts.
 */
public abstract class WebApiLoader<T> extends AsyncTaskLoader<T> {

    private T result;

    protected WebApiLoader(Context context) {
        super(context);
    }

    @Override
    protected void onStartLoading() {
        // Null counts as not loaded, so a subclass that returns null is fetched again on every
        // start.
        if (result != null) {
            deliverResult(result);
        } else {
            forceLoad();
        }
    }

    @Override
    public void deliverResult(T data) {
        result = data;
        super.deliverResult(data);
    }
}
