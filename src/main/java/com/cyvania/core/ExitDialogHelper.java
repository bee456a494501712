/*
 * Shows a yes/no exit confirmation whose body carries a native ad, and reports whether it did. It
 * returns false at once when the network is down or ads are off; otherwise it builds and shows the
 * dialog first and only then starts loading the ad, whose listener can close the dialog and finish
 * the activity. A true result means the dialog is up, and finishing now rests with its buttons or
 * the ad listener.
 */
package com.cyvania.core;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NativeExpressAdView;

public class ExitDialogHelper {

    public static boolean showExitDialog(final BaseActivity activity, final BaseApplication app) {
        try {
            // Returns false before anything is built, leaving the activity untouched.
            if (!app.isNetworkAvailable() || !app.areAdsEnabled()) return false;

            AlertDialog.Builder alert_builder = new AlertDialog.Builder(activity);
            alert_builder.setTitle(app.loadString(AppResources.StringRes.do_you_want_to_exit_q));

            LayoutInflater inflater = activity.getLayoutInflater();
            // With a null parent the layout root's layout params are ignored; the view is attached
            // through setView instead.
            final View dialogLayout = inflater.inflate(AppResources.LayoutRes.exit_dialog, null);
            alert_builder.setView(dialogLayout);

            alert_builder.setNegativeButton(app.loadString(AppResources.StringRes.no), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            })
            .setPositiveButton(app.loadString(AppResources.StringRes.yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    activity.finish();
                }
            });

            final AlertDialog alert = alert_builder.create();
            // Shown before loadAd, so the prompt is on screen while the ad request is still in
            // flight.
            alert.show();

            final NativeExpressAdView neavExit = (NativeExpressAdView)dialogLayout.findViewById(AppResources.IdRes.neavExit);
            AdRequest adRequest = new AdRequest.Builder().build();
            neavExit.setAdListener(new AdListener() {

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    // If the ad fails to load while the dialog still shows, the dialog closes and
                    // the activity finishes, exactly as if the user had tapped yes. After No, the
                    // user stays.
                    if (alert.isShowing()) {
                        alert.cancel();
                        activity.finish();
                    }
                    super.onAdFailedToLoad(errorCode);
                }

                @Override
                public void onAdLeftApplication() {
                    // Unlike the failure case this does not check isShowing: leaving the app
                    // through the ad always closes the dialog and finishes the activity.
                    alert.cancel();
                    activity.finish();
                    super.onAdLeftApplication();
                }

            });
            neavExit.loadAd(adRequest);

            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

}
