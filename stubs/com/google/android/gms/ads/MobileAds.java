// Stand-in for the ads SDK (see README): nothing to initialise without an ad server.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context, String appId) {
    }
}
