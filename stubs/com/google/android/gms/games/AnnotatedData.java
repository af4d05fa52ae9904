// Stand-in for Play Games services, which no registry serves here: see README.md.
package com.google.android.gms.games;

public class AnnotatedData<T> {
    private final T data;

    public AnnotatedData(T data) { this.data = data; }

    public T get() { return data; }
}
