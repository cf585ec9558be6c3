/*
 * Runs caller-supplied Runnables at the stages of an AsyncTask: backgroundTask runs on a pool
 * thread, and progressTask plus the delegate run for each progress update. postExecuteTask runs
 * once the background work has finished. postProgress packs the progress value and the step code
 * as two floats, and onProgressUpdate unpacks them for the delegate. An AsyncTask instance can be
 * executed only once, so start must not be called twice on the same action.
 */
package com.privezo.alto;

import android.os.AsyncTask;

public class AltoAction extends AsyncTask<Void, Float, Void> {
    public Runnable backgroundTask, progressTask;
    public Runnable postExecuteTask;
    public float progress;
    public boolean success;
    public int progressStepCode;

    public AltoActionDelegate delegate;
    public Object auxObject;

    @Override
    protected Void doInBackground(Void... voids) {
        if (backgroundTask != null) {
            backgroundTask.run();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        if (postExecuteTask != null) {
            postExecuteTask.run();
        }
    }

    @Override
    protected void onProgressUpdate(Float... values) {
        super.onProgressUpdate(values);
        if (progressTask != null) {
            progressTask.run();
        }
        if (delegate != null) {
            // values[1] is the step code sent as a float by postProgress. intValue gives it back
            // exactly for codes up to 2^24 in magnitude.
            delegate.altoActionDidProgress(this, values[0], values[1].intValue());
        }
    }

    /**
     * Call this from backgroundTask. The delegate gets each update's own step code; the shared
     * field holds the latest one, so a later call can overwrite it before an earlier update is
     * delivered.
     */
    public void postProgress(float progress, int progressStepCode) {
        this.progressStepCode = progressStepCode;
        this.progress = progress;
        publishProgress(progress, (float) progressStepCode);
    }

    public boolean isRunning() {
        return this.getStatus() == Status.RUNNING;
    }

    public void start() {
        // The shared thread pool lets several actions run at once, instead of queueing behind each
        // other on the serial default executor.
        this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public interface AltoActionDelegate {

        void altoActionDidProgress(AltoAction action, float progress, int progressStepCode);

    }

}
