// Stand-in for Google Play services' Scope, which cannot be had here.
package com.google.android.gms.common.api;

public final class Scope {
    public Scope(String scopeUri) {
    }
}
