// Stand-in for Google Play games' GamesActivityResultCodes, which cannot be had here.
package com.google.android.gms.games;

public final class GamesActivityResultCodes {
    public static final int RESULT_SIGN_OUT = 10001;
    public static final int RESULT_SIGN_IN_FAILED = 10002;
}
