// Stand-in for the licence library's Policy (com.google.android.vending.licensing), which no
// registry serves: only the answers that the project and the checker stand-in use.
package com.google.android.vending.licensing;

public interface Policy {
    int LICENSED = 0x0100;
    int NOT_LICENSED = 0x0231;
    int RETRY = 0x0123;
}
