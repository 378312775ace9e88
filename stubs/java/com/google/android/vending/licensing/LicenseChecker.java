// Stand-in for the licence library's LicenseChecker and the licence server behind it, which
// cannot be had here. The server is not rebuilt: every check is refused as not licensed,
// whatever the key, salt, policy or date.
package com.google.android.vending.licensing;

import android.content.Context;

public class LicenseChecker {
    public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
    }

    public synchronized void checkAccess(LicenseCheckerCallback callback) {
        callback.dontAllow(Policy.NOT_LICENSED);
    }

    public synchronized void onDestroy() {
    }
}
