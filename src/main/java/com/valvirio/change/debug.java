/*
 * Sends a message to the Android debug log under the tag "change", unless Option.PRODUCTION is
 * set.
 */
package com.valvirio.change;

import android.util.Log;

// デバッグログの出力（製品版では何も出力しない）
final public class debug {
	static final String TAG = "change";

	public static void print( String $message ) {
		if ( !Option.PRODUCTION ) {
			Log.d( TAG, $message );
		}
	}
}
