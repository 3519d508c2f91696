/*
 * Deletes one file off the main thread and reports on the main thread whether it is gone; the
 * callback may be null.
 */
package com.brameto.lagutasyarosmalaoffline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file in the background and reports whether it is gone.
 */
class AsyncFileDeleter extends AsyncTask<String, Void, Boolean> {

    interface DeleteCompleteCallback {
        void onComplete(boolean success);
    }

    private final DeleteCompleteCallback callback;

    AsyncFileDeleter(DeleteCompleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        File file = new File(paths[0]);
        // Success means "no longer there", not "deleted now": a path that never existed gives
        // delete false and exists false, so the result is true.
        return file.delete() || !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (callback != null) {
            callback.onComplete(success);
        }
    }
}
