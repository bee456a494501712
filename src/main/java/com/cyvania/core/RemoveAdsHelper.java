/*
 * Offers a prompt to remove ads, spacing repeat offers ever further apart. A call returns false
 * unless the network is up, ads are enabled, an hour has passed since first launch, and the
 * stage-dependent wait since the last offer is over. When it passes, the time and the bumped stage
 * are saved right away and the dialog is posted to appear one second later; its positive button
 * hands control to the caller's Callback.
 */
package com.cyvania.core;

import android.content.DialogInterface;
import android.os.Handler;
import android.support.v7.app.AlertDialog;

public class RemoveAdsHelper {

    /**
     * Run when the user taps the remove-ads button, before the dialog is cancelled.
     */
    public interface Callback {
        void onAction();
    }

    public static boolean showRemoveAdsPrompt(final BaseActivity activity, final BaseApplication app, final AppSettings settings,
                                              final Callback callback) {
        try {
            long curMillis = System.currentTimeMillis();
            // No remove-ads request within one hour (3,600,000 ms) of firstLaunchMillis.
            boolean show = curMillis > settings.firstLaunchMillis + (1000 * 60 * 60);

            if (app.isNetworkAvailable() && app.areAdsEnabled() && show) {
                // Each later stage waits longer since the previous request
                switch(settings.removeAdsRequestStage) {
                    // Stage 0 is the first offer: no wait beyond the one-hour first-launch gate.
                    case 0:
                        show = true;
                        break;
                    case 1:
                        // Waits since the previous offer: stage 1 three days (259,200,000 ms),
                        // stage 2 seven (604,800,000), stage 3 fourteen (1,209,600,000); these int
                        // products stay under 2,147,483,647.
                        show = curMillis - settings.removeAdsLastRequestMillis > 1000 * 60 * 60 * 24 * 3;
                        break;
                    case 2:
                        show = curMillis - settings.removeAdsLastRequestMillis > 1000 * 60 * 60 * 24 * 7;
                        break;
                    case 3:
                        show = curMillis - settings.removeAdsLastRequestMillis > 1000 * 60 * 60 * 24 * 14;
                        break;
                    default:
                        // Stage 4 and above wait 30 days = 2,592,000,000 ms, beyond int range; the
                        // 1000L forces long arithmetic, and any wait of 25 days or more needs the
                        // same.
                        show = curMillis - settings.removeAdsLastRequestMillis > 1000L * 60 * 60 * 24 * 30;
                        break;
                }
            } else {
                show = false;
            }

            if (show) {
                settings.removeAdsLastRequestMillis = curMillis;
                settings.putLongSetting("MonetizerRemoveAdsLastRequestMillis", settings.removeAdsLastRequestMillis);

                // Incremented on every shown offer and never reset here, so after four offers each
                // later one uses the 30-day default.
                settings.removeAdsRequestStage++;
                settings.putIntSetting("MonetizerRemoveAdsLastRequestStage", settings.removeAdsRequestStage);

                // This runnable runs after the method has already returned true, so the
                // surrounding try/catch does not cover it; new Handler() needs a Looper on the
                // calling thread.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        AlertDialog.Builder alert_builder = new AlertDialog.Builder(activity);
                        alert_builder.setTitle(app.loadString(AppResources.StringRes.pays_remove_ads));
                        alert_builder.setMessage(app.loadString(AppResources.StringRes.pays_remove_ads_info));
                        alert_builder.setNegativeButton(app.loadString(AppResources.StringRes.maybe_later), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                }
                        ).setPositiveButton(app.loadString(AppResources.StringRes.pays_remove_ads), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // The callback runs before cancel, so it executes while
                                        // the dialog is still open.
                                        callback.onAction();
                                        dialog.cancel();
                                    }
                                }
                        );
                        AlertDialog alertDialog = alert_builder.create();

                        alertDialog.show();
                    }
                }, 1000);
                return true;
            } else {
                return false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

}
