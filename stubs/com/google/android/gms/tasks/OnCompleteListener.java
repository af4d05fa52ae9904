// Stand-in for Play Games services, which no registry serves here: see README.md.
package com.google.android.gms.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
