// Stand-in for the licence library's ServerManagedPolicy, which no registry serves. The licence
// server stand-in never licenses, so there is no server answer to keep.
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy implements Policy {
    public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
    }
}
