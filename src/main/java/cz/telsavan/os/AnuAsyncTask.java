package cz.telsavan.os;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;

/**
 * AsyncTask alternative for older Android devices
 * <p/>
 * Uses core thread pool executor for API level 14 & above
 */
public abstract class AnuAsyncTask<Params, Progress, Result> extends
        AsyncTask<Params, Progress, Result> {

    @SuppressLint("NewApi")
    public AnuAsyncTask<Params, Progress, Result> executeAnu(Params... params) {
        // On API 14 and above, plain execute() runs tasks one at a time, so the shared pool is
        // requested explicitly to let tasks run in parallel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        } else {
            execute(params);
        }
        return this;
    }

}
