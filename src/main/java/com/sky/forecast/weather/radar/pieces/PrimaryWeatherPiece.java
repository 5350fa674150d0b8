/*
 * A fragment whose whole view is a bare FrameLayout, into which AdLoader places the shared banner
 * when the view is created and on each refreshAds call.
 */
package com.sky.forecast.weather.radar.pieces;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.sky.forecast.weather.radar.forecast.AdHolder;
import com.sky.forecast.weather.radar.utils.AdLoader;

/**
 * A weather piece that shows the banner ad.
 */
public class PrimaryWeatherPiece extends Fragment {
    private FrameLayout adsContainer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        adsContainer = new FrameLayout(inflater.getContext());
        refreshAds();
        return adsContainer;
    }

    public void refreshAds() {
        // AdHolder.bannerView is one static view that RefreshablePiece pages also pass to
        // AdLoader.
        AdLoader.addAdView(adsContainer, AdHolder.bannerView);
    }
}
