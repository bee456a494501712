// Stand-in for the licence server's client library (see README). No server is reached here, so
// every check is refused.
package com.google.android.vending.licensing;

import android.content.Context;

public class LicenseChecker {
    public LicenseChecker(Context context, String publicKey) {
    }

    /**
     * Answers at once; the library replies later, off the UI thread.
     */
    public void checkAccess(LicenseCheckerCallback callback) {
        callback.dontAllow();
    }
}
