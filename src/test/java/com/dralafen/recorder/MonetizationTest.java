/*
 * Checks ads and paid features through Host: the licence check, the remove-ads purchase and its
 * prompt, the interstitial's timing, the exit dialog on Back and the rate dialog. Tests steer time
 * by moving stored timestamps such as firstLaunchMillis and lastAskForRateMillis back instead of
 * waiting. Payment is switched on with Billing.setPaid and cleared after each test. launchCount
 * set to 1 is the mark removeAds leaves once ads are removed.
 */
package com.dralafen.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;

import com.android.vending.billing.Billing;
import com.cyvania.core.RateDialogHelper;
import com.cyvania.core.RemoveAdsHelper;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.NativeExpressAdView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class MonetizationTest extends Host {
    /**
     * Hour and day in milliseconds, used to place stored timestamps just before or after a wait
     * ends.
     */
    static final long HOUR = 60 * 60 * 1000L, DAY = 24 * HOUR;

    /** An interstitial that an ad server has filled. */
    static class LoadedInterstitial extends InterstitialAd {
        /**
         * Counts show calls so a test can see whether the activity showed the ad.
         */
        int shown;

        LoadedInterstitial(Context context) {
            super(context);
        }

        @Override
        public boolean isLoaded() {
            // Reports loaded so the activity's checks get past loading to the timing rule.
            return true;
        }

        @Override
        public void show() {
            shown++;
        }
    }

    @After
    public void unpay() {
        // Clears the paid state so a purchase in one test does not remove ads in the next.
        Billing.setPaid(app().removeAdsProductId, false);
    }

    void back() {
        // Sends the Back key-up event, then runs the looper so the dialog or finish it leads to
        // takes effect.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle(100);
    }

    void noNetwork() {
        // A null active network is how the shadow is put offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    @Test
    public void bannerStaysHiddenWithoutAnAd() {
        open();
        assertTrue(app.areAdsEnabled());
        // Ads are enabled, yet with no ad loaded the banner stays GONE.
        assertEquals(View.GONE, activity.adView.getVisibility());
    }

    @Test
    public void startChecksTheLicenceWhichIsRefusedAndAdsStay() {
        open();
        assertEquals("YOUR_LICENSE_PUBLIC_KEY", app.licenseKey);
        // removeAds sets launchCount to 1, so 0 here shows the refused licence granted nothing.
        assertEquals(0, app.settings.launchCount);
        assertTrue(app.areAdsEnabled());
    }

    @Test
    public void removeAdsPurchaseAnswersUnpaidUnlessATestPays() {
        open();
        // Page 2 is Settings; idling lets its fragment attach before the preference is looked up.
        activity.viewPager.setCurrentItem(2);
        idle(200);
        // Unpaid, the purchase answers false and ads stay on.
        activity.settingsFragment.findPreference("RemoveAds").performClick();
        assertTrue(app.areAdsEnabled());

        Billing.setPaid(app.removeAdsProductId, true);
        activity.settingsFragment.findPreference("RemoveAds").performClick();
        assertFalse(app.areAdsEnabled());
        assertEquals(1, app.settings.getIntSetting("MonetizerAdsMode", 0));
        assertEquals(View.GONE, activity.adView.getVisibility());

        // The entry is gone from the next settings page built.
        controller.pause().stop().destroy();
        open();
        activity.viewPager.setCurrentItem(2);
        idle(200);
        assertNull(activity.settingsFragment.findPreference("RemoveAds"));
    }

    @Test
    public void interstitialShowsOnPageMovesWithAThreeMinuteGap() {
        open();
        LoadedInterstitial ad = new LoadedInterstitial(activity);
        activity.interstitialAd = ad;
        // Moving to page 1 and back is the page move that may show the interstitial.
        activity.viewPager.setCurrentItem(1);
        idle(100);
        activity.viewPager.setCurrentItem(0);
        idle(100);
        assertEquals(1, ad.shown);
        long shownAt = app.settings.getLongSetting("LastInterstitialShowMillis", 0);
        assertTrue(System.currentTimeMillis() - shownAt < 5000);

        activity.viewPager.setCurrentItem(1);
        idle(100);
        activity.viewPager.setCurrentItem(0);
        idle(100);
        // Within three minutes of the first show, the second page move shows nothing.
        assertEquals(1, ad.shown);

        // One millisecond past three minutes since the last show, so the gap rule lets it through.
        app.settings.lastInterstitialShownMillis = System.currentTimeMillis() - 3 * 60 * 1000 - 1;
        assertTrue(app.showInterstitialIfDue(ad, app.settings));
        assertEquals(2, ad.shown);
    }

    @Test
    public void exitDialogShowsTheAdViewAndYesFinishes() throws Exception {
        open();
        back();
        assertEquals("Do you want to exit?", ((android.widget.TextView) dialog().findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        // The ad view sits inside the exit dialog's own layout.
        NativeExpressAdView ad = (NativeExpressAdView) dialog().findViewById(R.id.neavExit);
        assertNotNull(ad);
        press(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());
        // An ad that fails to load after No leaves the app open.
        Field listener = AdView.class.getDeclaredField("adListener");
        listener.setAccessible(true);
        ((AdListener) listener.get(ad)).onAdFailedToLoad(3);
        assertFalse(activity.isFinishing());

        back();
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backFinishesAtOnceWithoutNetworkOrWithAdsRemoved() {
        open();
        // With launchCount 1, as removeAds leaves it, Back finishes at once without a dialog.
        app.settings.launchCount = 1;
        back();
        assertNull(dialog());
        assertTrue(activity.isFinishing());

        // A new activity is opened because the first one has finished.
        open();
        app.settings.launchCount = 0;
        noNetwork();
        back();
        assertNull(dialog());
        assertTrue(activity.isFinishing());
    }

    /** Makes the rating condition hold: a listed recording over 10000 bytes, long after the first start. */
    void ratingDue() throws Exception {
        // A 20000-byte recording lasting 1000 ms; opening the Player page and idling 1200 ms lets
        // the list load and the rating condition be stored.
        recording("long.wav", 20000, 1000);
        open();
        activity.viewPager.setCurrentItem(1);
        idle(1200);
        assertTrue(app.settings.getBooleanSetting("RatingConditionAppSpecific", false));
        // Past the rate dialog's waits, and within the remove-ads prompt's hour.
        app.settings.firstLaunchMillis = System.currentTimeMillis() - 30 * 60 * 1000;
    }

    @Test
    public void rateDialogOnBackLaterNeverAndRate() throws Exception {
        ratingDue();
        back();
        assertEquals("Later", dialog().getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // Showing the dialog stores the time it asked.
        assertTrue(System.currentTimeMillis() - app.settings.getLongSetting("LastAskForRateMillis", 0) < 5000);
        press(DialogInterface.BUTTON_NEGATIVE);
        // Later also exits, since the dialog came from Back.
        assertTrue(activity.isFinishing());
        assertFalse(app.settings.isRatingDone());

        // Within two days it is not asked again: Back goes on to the exit dialog.
        open();
        back();
        assertEquals("Yes", dialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog().dismiss();

        // Moving the last ask back past two days makes the rate dialog due again; its neutral
        // button marks rating done.
        app.settings.lastAskForRateMillis -= 2 * DAY + 1000;
        back();
        press(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(app.settings.isRatingDone());

        app.settings.putBooleanSetting("RatingDone", false);
        // The neutral press showed the dialog again and stored a new ask time, hence the second
        // shift; RatingDone is cleared so the dialog can come back.
        app.settings.lastAskForRateMillis -= 2 * DAY + 1000;
        open();
        back();
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(app.settings.isRatingDone());
        // The positive button opens the store page for the package.
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals("market://details?id=com.dralafen.pth", store.getDataString());
    }

    @Test
    public void rateDialogWaitsAfterTheFirstStartByPromptMode() throws Exception {
        ratingDue();
        RateDialogHelper rate = new RateDialogHelper();
        // In mode 1 the wait after the first start lies between 20 and 31 minutes: 20 is refused,
        // 31 passes.
        app.ratePromptMode = 1;
        app.settings.firstLaunchMillis = System.currentTimeMillis() - 20 * 60 * 1000;
        assertFalse(rate.showRateDialog(activity, app, app.settings, true));
        app.settings.firstLaunchMillis = System.currentTimeMillis() - 31 * 60 * 1000;
        assertTrue(rate.showRateDialog(activity, app, app.settings, true));
        dialog().dismiss();

        app.ratePromptMode = 2;
        // Clears the ask time the previous show stored, so only the first-start wait counts; in
        // mode 2 it lies between 2 and 4 minutes.
        app.settings.lastAskForRateMillis = 0;
        app.settings.firstLaunchMillis = System.currentTimeMillis() - 2 * 60 * 1000;
        assertFalse(rate.showRateDialog(activity, app, app.settings, true));
        app.settings.firstLaunchMillis = System.currentTimeMillis() - 4 * 60 * 1000;
        assertTrue(rate.showRateDialog(activity, app, app.settings, true));
        // Showing the dialog this way leaves the activity running.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void removeAdsPromptShowsASecondAfterStartAndItsButtonRefreshesTheAdsState() {
        // Set before open so the start sees it: two hours after the first start is past the
        // prompt's first-hour hold.
        app().settings.firstLaunchMillis = System.currentTimeMillis() - 2 * HOUR;
        open();
        // The prompt comes about a second after start, hence the extra 1000 ms.
        idle(1000);
        assertEquals("Remove ads", dialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // Showing the prompt moves the stored stage from 0 to 1.
        assertEquals(1, app.settings.getIntSetting("MonetizerRemoveAdsLastRequestStage", 0));
        Billing.setPaid(app.removeAdsProductId, true);
        // Paid first, so the button's ads-state refresh finds the product owned and removes ads.
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(app.areAdsEnabled());
        assertEquals(1, app.settings.getIntSetting("MonetizerAdsMode", 0));
    }

    @Test
    public void removeAdsPromptStagesWaitLongerAndHoldAnHourAfterTheFirstStart() {
        open();
        long now = System.currentTimeMillis();
        // Does nothing, since only the return value and the stage are checked.
        RemoveAdsHelper.Callback none = new RemoveAdsHelper.Callback() {
            @Override
            public void onAction() {
            }
        };
        // Thirty minutes after the first start is inside the hour the prompt holds off for.
        app.settings.firstLaunchMillis = now - 30 * 60 * 1000;
        app.settings.removeAdsRequestStage = 0;
        assertFalse(RemoveAdsHelper.showRemoveAdsPrompt(activity, app, app.settings, none));

        app.settings.firstLaunchMillis = now - 2 * HOUR;
        // Wait before each stage's prompt: stage 1 waits 3 days, stage 2 waits 7, stage 3 waits
        // 14, stage 4 waits 30.
        long[] waits = {3 * DAY, 7 * DAY, 14 * DAY, 30 * DAY};
        for (int stage = 1; stage <= 4; stage++) {
            app.settings.removeAdsRequestStage = stage;
            // One hour short of the wait is refused; one hour past it shows the prompt and
            // advances the stage, e.g. stage 2 at 7 days plus an hour moves to stage 3.
            app.settings.removeAdsLastRequestMillis = now - waits[stage - 1] + HOUR;
            assertFalse("stage " + stage, RemoveAdsHelper.showRemoveAdsPrompt(activity, app, app.settings, none));
            app.settings.removeAdsLastRequestMillis = now - waits[stage - 1] - HOUR;
            assertTrue("stage " + stage, RemoveAdsHelper.showRemoveAdsPrompt(activity, app, app.settings, none));
            assertEquals(stage + 1, app.settings.removeAdsRequestStage);
        }
    }
}
