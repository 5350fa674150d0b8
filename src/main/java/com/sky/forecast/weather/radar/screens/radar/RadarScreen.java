/*
 * Shows a place's name and loads a radar page for its coordinates in a WebView. On back it returns
 * the same name it was given, as a RESULT_OK extra.
 */
package com.sky.forecast.weather.radar.screens.radar;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;

import com.sky.forecast.weather.radar.AppConfig;
import com.sky.forecast.weather.radar.freeweather.R;
import com.sky.forecast.weather.radar.screens.BaseScreen;

/**
 * The radar map of a place; back returns the place's name.
 */
public class RadarScreen extends BaseScreen {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.radar_screen);
        Intent intent = getIntent();
        ((TextView) findViewById(R.id.tv_radar_name)).setText(intent.getStringExtra("ADDRESS_NAME"));
        WebView webView = findViewById(R.id.wv_radar);
        // Coordinates go in as lat and lng query parameters; a missing extra becomes 0, giving
        // ?lat=0.0&lng=0.0.
        webView.loadUrl(AppConfig.radarUrl + "?lat=" + intent.getDoubleExtra("ADDRESS_LAT", 0)
                + "&lng=" + intent.getDoubleExtra("ADDRESS_LNG", 0));
    }

    @Override
    public void onBackAction() {
        Intent data = new Intent();
        data.putExtra("ADDRESS_NAME", getIntent().getStringExtra("ADDRESS_NAME"));
        setResult(RESULT_OK, data);
        finish();
    }
}
