// Stand-in for Google Play services' Api, which cannot be had here: a name for an API that a
// client is built with.
package com.google.android.gms.common.api;

public final class Api {
}
