/*
 * Static factories that build an ad object, attach its listener and start loading at once, plus a
 * helper that moves a shared ad view between containers.
 */
package com.sky.forecast.weather.radar.utils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Creates and loads the app's ads.
 */
public class AdLoader {

    public static AdView createBanner(Context context, String adUnitId, AdListener listener) {
        AdView adView = new AdView(context);
        adView.setAdUnitId(adUnitId);
        // The listener is set before loadAd so no load callback is missed.
        adView.setAdListener(listener);
        adView.loadAd();
        return adView;
    }

    /**
     * The medium rectangle banner; the ad network here has no sizes, so it is made as the banner.
     */
    public static AdView createMediumBanner(Context context, String adUnitId, AdListener listener) {
        return createBanner(context, adUnitId, listener);
    }

    public static InterstitialAd createInterstitial(Context context, String adUnitId, AdListener listener) {
        InterstitialAd interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(adUnitId);
        interstitialAd.setAdListener(listener);
        interstitialAd.loadAd();
        return interstitialAd;
    }

    /**
     * Moves the ad view into the container, out of any old parent.
     */
    public static void addAdView(ViewGroup container, View ad) {
        // A null container or ad is ignored, and an ad already in this container needs no work.
        if (container == null || ad == null || ad.getParent() == container) {
            return;
        }
        // A view can have only one parent, and addView throws if it still has one, so it is
        // detached first.
        if (ad.getParent() != null) {
            ((ViewGroup) ad.getParent()).removeView(ad);
        }
        container.addView(ad);
    }
}
