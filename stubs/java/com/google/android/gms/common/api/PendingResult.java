// Stand-in for Google Play services' PendingResult, which cannot be had here. await() blocks
// until the result is there; a callback is given the result once await() has it.
package com.google.android.gms.common.api;

public abstract class PendingResult<R extends Result> {
    public abstract R await();

    public void setResultCallback(ResultCallback<? super R> callback) {
        callback.onResult(await());
    }
}
