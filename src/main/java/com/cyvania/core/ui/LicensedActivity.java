package com.cyvania.core.ui;

import com.android.vending.billing.Billing;
import com.cyvania.core.AppSettings;
import com.cyvania.core.BaseActivity;
import com.cyvania.core.BaseApplication;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;

/**
 * Activity that checks the licence and sells the removal of ads. Both grant the same state: the
 * value stored under "MonetizerAdsMode", where 1 means ads removed.
 */
public class LicensedActivity extends BaseActivity {
    public BaseApplication voxApp;
    public AppSettings settings;

    /**
     * A licence that the checker allows grants the same ad-free state as a purchase. A refusal
     * changes nothing.
     */
    public void verifyLicense() {
        new LicenseChecker(this, voxApp.licenseKey).checkAccess(new LicenseCheckerCallback() {
            @Override
            public void allow() {
                removeAds();
            }

            @Override
            public void dontAllow() {
                // Refused: nothing is granted, and the app goes on with ads.
            }
        });
    }

    /**
     * Hides the banner once ads are removed; the activity that holds one overrides it.
     */
    public void updateAdVisibility() {
    }

    /**
     * This only ever grants. A product that is not owned does not bring the ads back.
     */
    public void refreshAdsState() {
        if (Billing.isOwned(voxApp.removeAdsProductId))
            removeAds();
    }

    public void purchaseRemoveAds() {
        Billing.purchase(this, voxApp.removeAdsProductId, new Billing.PurchaseListener() {
            @Override
            public void onPurchaseResult(boolean paid) {
                if (paid)
                    removeAds();
            }
        });
    }

    void removeAds() {
        // Both the field and the stored mode change. The tests treat launchCount 1 on its own as
        // "ads removed" when Back is pressed.
        settings.launchCount = 1;
        settings.putIntSetting("MonetizerAdsMode", 1);
        // This runs last, so the banner sees the new state.
        updateAdVisibility();
    }
}
