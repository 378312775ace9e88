// Stand-in for the licence library's AESObfuscator, which no registry serves. The policy
// stand-in keeps no server answers, so there is nothing to obfuscate.
package com.google.android.vending.licensing;

public class AESObfuscator {
    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
