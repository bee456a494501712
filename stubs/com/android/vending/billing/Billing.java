// Stand-in for the store's billing service (see README). Nothing can be bought here: a purchase
// answers unpaid, and only a test's own call to setPaid marks a product as paid.
package com.android.vending.billing;

import android.app.Activity;

import java.util.HashSet;
import java.util.Set;

public class Billing {
    private static final Set<String> paidProducts = new HashSet<>();

    public interface PurchaseListener {
        void onPurchaseResult(boolean paid);
    }

    /** For tests only. */
    public static void setPaid(String productId, boolean paid) {
        if (paid)
            paidProducts.add(productId);
        else
            paidProducts.remove(productId);
    }

    public static boolean isOwned(String productId) {
        return paidProducts.contains(productId);
    }

    public static void purchase(Activity activity, String productId, PurchaseListener listener) {
        listener.onPurchaseResult(isOwned(productId));
    }
}
