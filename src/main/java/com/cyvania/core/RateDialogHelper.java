/*
 * Decides whether to show a rate-the-app prompt and, if so, shows it. A chain of gates can veto
 * it: a mode-dependent wait after first launch, a two-day gap since the last prompt, no network,
 * or rating already done; the ask flag then chooses between showing and only reporting. Showing
 * stamps and saves the prompt time first, so every shown prompt starts a new two-day gap whatever
 * the user taps. The finishOnClose and finishIfNotShown flags let a caller end the activity when
 * the prompt closes or is skipped.
 */
package com.cyvania.core;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;

public class RateDialogHelper {

    /**
     * Shortcut overload with both finish flags off, so the activity is never finished whether or
     * not the prompt shows.
     */
    public boolean showRateDialog(final Activity activity, final BaseApplication app, final AppSettings settings, boolean ask) {
        return showRateDialog(activity, app, settings, ask, false, false);
    }

    public boolean showRateDialog(final Activity activity, final BaseApplication app, final AppSettings settings,
                                  boolean ask, final boolean finishOnClose, boolean finishIfNotShown) {

        boolean show = true;

        // Some prompt modes wait a while after the first launch
        if (app.ratePromptMode == 1) {
            // Modes 1 and 10 wait 1000*60*30 = 1,800,000 ms (30 minutes); modes 2, 5, 11 and 12
            // wait 1000*60*3 = 180,000 ms; any other mode has no wait. Example: mode 2, first
            // launch at T, call at T+120,000 ms gives show=false.
            if (System.currentTimeMillis() <= settings.firstLaunchMillis + (1000 * 60 * 30)) show = false;
        } else if (app.ratePromptMode == 2) {
            if (System.currentTimeMillis() <= settings.firstLaunchMillis + (1000 * 60 * 3)) show = false;
        } else if (app.ratePromptMode == 5) {
            if (System.currentTimeMillis() <= settings.firstLaunchMillis + (1000 * 60 * 3)) show = false;
        } else if (app.ratePromptMode == 10) {
            if (System.currentTimeMillis() <= settings.firstLaunchMillis + (1000 * 60 * 30)) show = false;
        } else if (app.ratePromptMode == 11) {
            if (System.currentTimeMillis() <= settings.firstLaunchMillis + (1000 * 60 * 3)) show = false;
        } else if (app.ratePromptMode == 12) {
            if (System.currentTimeMillis() <= settings.firstLaunchMillis + (1000 * 60 * 3)) show = false;
        }

        // No more than 1 AskForRate banner per 2 days
        if (System.currentTimeMillis() - settings.lastAskForRateMillis <= (1000 * 60 * 60 * 24 * 2))
            show = false;

        if (!app.isNetworkAvailable()) show = false; // If no network - skip ask for rate prompt
        if (settings.isRatingDone()) show = false; // If user has already rated - no further prompts
        // With ask=false every check still runs and finishIfNotShown can still finish the
        // activity; only the dialog is withheld, and the prompt time is not stamped.
        if (!show || !ask) {
            if (finishIfNotShown) activity.finish();
            return false;
        }

        // Stamped and saved before the dialog appears, so a dismissed or ignored prompt still
        // counts toward the two-day gap.
        settings.lastAskForRateMillis = System.currentTimeMillis();
        settings.putLongSetting("LastAskForRateMillis", settings.lastAskForRateMillis);

        LayoutInflater inflater = activity.getLayoutInflater();
        View dlgLayout = inflater.inflate(AppResources.LayoutRes.rate_dialog, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // These are resource IDs given to AlertDialog.Builder's int overloads, which resolve them;
        // the exit and remove-ads prompts pass loadString results instead.
        builder.setView(dlgLayout).setTitle(AppResources.StringRes.rate_dlg_title)
                .setNegativeButton(AppResources.StringRes.rate_dlg_later, new DialogInterface.OnClickListener() { // Remind Later
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        if (finishOnClose) activity.finish();
                    }
                }).setNeutralButton(AppResources.StringRes.rate_dlg_never, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        if (finishOnClose) activity.finish();
                        settings.setRatingDone();
                    }
                }).setPositiveButton(AppResources.StringRes.rate_dlg_rate_5_stars, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        if (finishOnClose) activity.finish();
                        settings.setRatingDone();

                        // new Handler() binds to the calling thread's Looper, so the toasts are
                        // posted to this click handler's thread 1000 ms after the store opens.
                        app.openStoreUrl();
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                app.showLongToast(AppResources.StringRes.scroll_down_to_give_5_stars);
                                app.showLongToast(AppResources.StringRes.scroll_down_to_give_5_stars);
                            }
                        }, 1000);
                    }
                });

        AlertDialog dlg = builder.create();
        // The buttons close with dismiss, which does not fire this listener; it covers back-press
        // or outside-touch cancels, which is why each button applies finishOnClose itself.
        dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                if (finishOnClose) activity.finish();
            }
        });
        dlg.show();
        return true;
    }

    /**
     * Applies exactly the same gates as showRateDialog; the only difference is finishOnClose=true,
     * so any close of a shown prompt ends the activity.
     */
    public boolean forceShowRateDialog(final Activity activity, final BaseApplication app, final AppSettings settings, boolean ask) {
        return showRateDialog(activity, app, settings, ask, true, false);
    }

}
