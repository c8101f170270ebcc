package com.google.android.gms.common.api;

/** Stand-in for Play services' PendingResult: a result that arrives later on the main thread. */
public abstract class PendingResult<R extends Result> {
    public abstract void setResultCallback(ResultCallback<? super R> callback);
}
