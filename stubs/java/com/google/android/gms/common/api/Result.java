// Stand-in for Google Play services' Result, which cannot be had here.
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
