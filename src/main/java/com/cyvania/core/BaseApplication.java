/*
 * Serves as the app-wide base Application. onCreate builds the date formatter and screen density,
 * calls the subclass's initAds so it can fill in ad settings such as adAppId, and starts the
 * Mobile Ads SDK only when an app id was set. Banner and interstitial helpers check areAdsEnabled
 * and network state before requesting ads, and interstitials are throttled by the shared
 * interstitialDelayMinutes gap measured against the timestamp held in AppSettings. Other helpers
 * cover toasts, vibration, a non-cancelable alert dialog, locale switching, runtime permission
 * requests reported through PermissionCallback, and opening the store link.
 */
package com.cyvania.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.cyvania.format.AppState;
import com.cyvania.format.DateFormatter;
import com.cyvania.format.NumberParser;

import java.lang.reflect.Field;
import java.util.Locale;

/**
 * Lint's DefaultLocale warning is suppressed because the locale helpers call toLowerCase without a
 * Locale argument.
 */
@SuppressLint("DefaultLocale")
abstract public class BaseApplication extends Application {
    public NumberParser parser = new NumberParser();
    public DateFormatter dateFormatter = null;
    public AppState state = new AppState();
    /**
     * Stays 0 until onCreate runs, so dpToPx returns 0 for any input before then.
     */
    public float density = 0.0f;

    public int ratePromptMode = 0;
    /**
     * An empty storeUrl makes openStoreUrl do nothing.
     */
    public String storeUrl = "";
    /**
     * Left empty, MobileAds.initialize is skipped in onCreate; initAds is where a subclass can set
     * it.
     */
    public String adAppId = "";
    public String privacyUrl = "";
    public String supportEmail = "";
    public String licenseKey = "";
    public String removeAdsProductId = "";

    /**
     * Static, so one gap applies to every caller; 3 minutes is 1000 * 60 * 3 = 180000 ms.
     */
    public static long interstitialDelayMinutes = 3;
    public long lastActionMillis = 0;
    /**
     * True for about 500 ms after a banner finishes loading, then reset by the delayed runnable in
     * loadBannerWithListener.
     */
    public boolean adJustClosed = false;

    public BaseApplication() {
        super();
    }

    abstract public void initAds();
    abstract public boolean areAdsEnabled();

    // *** Screen, UI ***
    public int dpToPx(int dp) {
        // The cast truncates: with density 2.0, 16 dp gives 32 px, but with density 1.5, 3 dp
        // gives 4.5, which becomes 4.
        return (int)(density * dp);
    }

    public void showOverflowMenuButton(Activity activity) {
        try {
            // Forces the overflow menu button even on devices with a hardware menu key
            ViewConfiguration config = ViewConfiguration.get(activity);
            // Reads a private framework field by reflection; if it is absent or inaccessible the
            // exception is swallowed and the menu behaves as usual.
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if(menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception ex) {
        }
    }

    // Google ads

    public void loadBanner(final AdView adView) {
        loadBannerWithListener(adView, null);
    }

    public void loadBannerWithListener(final AdView adView, final ActionListener listener) {
        try {
            // Hidden first so the view stays gone when ads are off, the device is offline or
            // loading fails; only onAdLoaded makes it visible.
            adView.setVisibility(View.GONE);
            if (!areAdsEnabled() || !isNetworkAvailable()) return;
            AdRequest request = new AdRequest.Builder().build();
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    // Checked again because ads may have been turned off while the request was
                    // pending.
                    if (!areAdsEnabled()) return;
                    adJustClosed = true;
                    // The Handler uses the looper of the thread running onAdLoaded, and the
                    // runnable clears the flag 500 ms later.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            adJustClosed = false;
                        }
                    }, 500);

                    adView.setVisibility(View.VISIBLE);
                    if(listener != null)
                        listener.onAction();
                }

            });
            adView.loadAd(request);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Within the gap no request is made, so an ad is not fetched before it could be shown.
     */
    public void loadInterstitialIfDue(InterstitialAd interstitial, AppSettings settings) {
        try {
            long now = System.currentTimeMillis();
            // With the 3-minute default, an ad shown at time t blocks loading until now exceeds t
            // + 180000; the default timestamp of 0 lets the first check pass.
            if ((now - settings.lastInterstitialShownMillis > 1000 * 60 * interstitialDelayMinutes)) {
                if (!areAdsEnabled() || !isNetworkAvailable()) return;
                interstitial.loadAd(new AdRequest.Builder().build());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean showInterstitialIfDue(InterstitialAd interstitial, AppSettings settings) {
        try {
            long now = System.currentTimeMillis();
            if ((now - settings.lastInterstitialShownMillis > 1000 * 60 * interstitialDelayMinutes)) {
                // If no ad has finished loading, nothing is shown and the method falls through to
                // return false.
                if (interstitial.isLoaded()) {
                    // The time is stored before show() is called, so the gap starts even if showing
                    // throws afterwards.
                    settings.lastInterstitialShownMillis = System.currentTimeMillis();
                    settings.putLongSetting("LastInterstitialShowMillis", settings.lastInterstitialShownMillis);
                    interstitial.show();
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // False covers the gap not yet elapsed, no loaded ad, or an exception.
        return false;
    }

    // Toast
    public void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    public void showShortToast(int msgId) {
        Toast.makeText(this, msgId, Toast.LENGTH_SHORT).show();
    }

    public void showLongToast(int msgId) {
        Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
    }

    public void showToastAndVibrate(String msg) {
        showToast(msg);
        vibrate();
    }

    public void showShortToastAndVibrate(int msgId) {
        showShortToast(msgId);
        vibrate();
    }

    public void vibrate() {
        Vibrator v = (Vibrator)getSystemService(VIBRATOR_SERVICE);
        // Buzzes for 100 ms; the app needs the VIBRATE permission for this call to work.
        v.vibrate(100);
    }

    // Alert Dialog
    public void showAlertDialog(String title, String message, Activity activity, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(AppResources.StringRes.ok, listener);

        AlertDialog alertDialog = builder.create();
        // Back presses and outside taps cannot dismiss it, so the positive button and its listener
        // are the only way out.
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    // Locale
    public void setEnglishLocale(boolean enabled) {
        // True forces English text; false goes back to the device language.
        if (enabled) setLocale("en");
        else resetLocaleToSystem();
    }

    public void resetLocaleToSystem() {
        try {
            Resources res = getResources();
            DisplayMetrics dm = res.getDisplayMetrics();
            Configuration conf = res.getConfiguration();
            Locale defaultLoc = Locale.getDefault();
            // Only the language is kept, so a default of en_US becomes plain "en" and the country
            // part is dropped.
            String defaultLang = defaultLoc.getLanguage().toLowerCase();
            conf.locale = new Locale(defaultLang);
            // Changes the app's Resources in place, so later string lookups through them use this
            // language.
            res.updateConfiguration(conf, dm);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setLocale(String lang) {
        try {
            Resources res = getResources();
            DisplayMetrics dm = res.getDisplayMetrics();
            Configuration conf = res.getConfiguration();
            conf.locale = new Locale(lang.toLowerCase());
            res.updateConfiguration(conf, dm);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Permissions
    public void requestPermissionsWithRationale(final String[] permissions,
                                            final String title,
                                            String message,
                                            final PermissionCallback callback,
                                            final Activity activity,
                                            final int requestCode) {

        // Before API 23 permissions are granted at install time, so the callback reports success
        // at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            callback.onPermissionsGranted();
            return;
        }

        // A null or empty list is reported as denied rather than granted.
        if (permissions == null || permissions.length <= 0) {
            callback.onPermissionsDenied();
            return;
        }

        if (hasAllPermissions(permissions)) {
            callback.onPermissionsGranted();
            return;
        }

        boolean rationaleRequired = false;
        // Sets the flag when any one permission returns false; with two permissions where one
        // returns true and one false, the dialog is still shown.
        for (int i = 0; i < permissions.length; i++) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[i])) {
                rationaleRequired = true;
            }
        }


        if (rationaleRequired == true) {
            // Pressing OK issues the request; its result goes to the activity's
            // onRequestPermissionsResult under requestCode, because callback is only called on the
            // early exits above.
            showAlertDialog(title, message, activity, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ActivityCompat.requestPermissions(activity, permissions, requestCode);
                }
            });

        } else {
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
        }
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no active network, which counts as
        // offline.
        return (ni != null && ni.isConnected());
    }

    public boolean hasAllPermissions(String[] permissions) {
        // Every entry must be granted; an empty array returns true because the loop never runs.
        boolean granted = true;
        for (int i = 0; i < permissions.length; i++) {
            if (ContextCompat.checkSelfPermission(this, permissions[i])!= PackageManager.PERMISSION_GRANTED)
                granted = false;
        }
        return granted;
    }

    // Application events
    @Override
    public void onCreate() {
        super.onCreate();

        // dateFormatter is null until this line runs.
        dateFormatter = new DateFormatter(this);

        // Initialize density, so we always have it
        density = TypedValue
                .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());

        // Runs before adAppId is read below, so values a subclass sets in initAds take effect.
        initAds();

        if (adAppId.length() > 0) {
            MobileAds.initialize(getApplicationContext(), adAppId);
        }
    }

    // Resources
    public String loadString(int id) {
        return getResources().getString(id);
    }

    public int loadColor(int colorRes) {
        return ContextCompat.getColor(this, colorRes);
    }

    // Store
    public void openStoreUrl() {
        try {
            if (storeUrl.length() > 0) {
                Uri uri = Uri.parse(storeUrl);

                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                // Starting an activity from an Application context rather than an Activity
                // requires FLAG_ACTIVITY_NEW_TASK.
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // If no app can open the link, the ActivityNotFoundException is caught and
                // printed.
                startActivity(goToMarket);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }
}
