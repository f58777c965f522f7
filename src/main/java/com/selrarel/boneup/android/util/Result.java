/*
 * Holds either a loaded value or the error that stopped the load; each constructor leaves the
 * other field null.
 */
package com.selrarel.boneup.android.util;

public class Result<T> {

    private final T value;
    private final Throwable error;

    public Result(T value) {
        this.value = value;
        error = null;
    }

    public Result(Throwable error) {
        value = null;
        this.error = error;
    }

    public Throwable getError() {
        return error;
    }

    public T getValue() {
        return value;
    }
}
