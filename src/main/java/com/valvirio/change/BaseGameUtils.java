package com.valvirio.change;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.IntentSender;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.GamesActivityResultCodes;

/**
 * Sign-in helpers: starts the resolution of a failed connection, and tells the player why a
 * sign-in ended without success.
 */
public class BaseGameUtils {

    /**
     * Returns true when a resolution was started; its result comes back to onActivityResult with
     * requestCode. A failure without a resolution shows fallbackErrorMessage.
     */
    public static boolean resolveConnectionFailure(Activity activity, GoogleApiClient client,
            ConnectionResult result, int requestCode, String fallbackErrorMessage) {
        if (result.hasResolution()) {
            try {
                result.startResolutionForResult(activity, requestCode);
                return true;
            } catch (IntentSender.SendIntentException e) {
                // The resolution was cancelled before it was sent, so connecting starts again.
                client.connect();
                return false;
            }
        }
        showAlert(activity, fallbackErrorMessage);
        return false;
    }

    /**
     * A failed sign-in shows signInFailureId. Any other result shows otherErrorId.
     */
    public static void showActivityResultError(Activity activity, int requestCode, int resultCode,
            int signInFailureId, int otherErrorId) {
        showAlert(activity, activity.getString(
                resultCode == GamesActivityResultCodes.RESULT_SIGN_IN_FAILED ? signInFailureId : otherErrorId));
    }

    static void showAlert(Activity activity, String message) {
        new AlertDialog.Builder(activity).setMessage(message).setNeutralButton(android.R.string.ok, null).show();
    }
}
