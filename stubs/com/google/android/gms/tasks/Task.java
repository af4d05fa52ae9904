// Stand-in for Play Games services, which no registry serves here: see README.md.
package com.google.android.gms.tasks;

import android.app.Activity;

/** A task that is complete from the start: listeners are called at once. */
public class Task<T> {
    private final boolean successful;
    private final T result;

    public Task(boolean successful, T result) {
        this.successful = successful;
        this.result = result;
    }

    public boolean isSuccessful() { return successful; }

    public Task<T> addOnCompleteListener(Activity activity, OnCompleteListener<T> listener) {
        // Calls back at once; Play services tasks post their listeners to the main thread.
        listener.onComplete(this);
        return this;
    }

    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        if (successful) listener.onSuccess(result);
        return this;
    }

    public Task<T> addOnSuccessListener(Activity activity, OnSuccessListener<? super T> listener) {
        return addOnSuccessListener(listener);
    }
}
