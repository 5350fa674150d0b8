/*
 * Static fields shared by screens and pages: the loaded ad views, the gift interstitial and the
 * single minute-tick listener. Each field holds one value for the whole app, so assigning it
 * replaces what another screen set.
 */
package com.sky.forecast.weather.radar.forecast;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

/**
 * The loaded ads shared by the screens, and the listener of the minute tick.
 */
public class AdHolder {
    public static AdView bannerView, dialogBannerView, pageBannerView;
    public static InterstitialAd giftInterstitial;
    /**
     * The exit ad's content; there is none in this app.
     */
    public static String exitAdData;
    public static boolean lockSuggestionPending;
    /**
     * HomePagerAdapter assigns itself here in its constructor.
     */
    public static TimeTickListener timeTickListener;

    public interface TimeTickListener {
        void onTimeTick();
    }
}
