// Stand-in for the ads SDK (see README): a native ad view. A load requests nothing and no ad
// arrives, so no listener callback runs.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;

public class NativeExpressAdView extends AdView {
    public NativeExpressAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
