/*
 * Each page carries its Address as Gson JSON in its arguments and rebuilds it in onCreate. reload
 * sets the address text and the title, then either shows the current hour from the
 * ApplicationModules store or fetches a forecast. A fetched forecast is saved to the store and
 * shown through showCurrentHour. HomePagerAdapter calls reload, showCurrentHour and refreshAds on
 * live pages. The view fields stay null until onCreateView, and reload and showCurrentHour return
 * early until then. updateBackground picks the home background from the last summary shown.
 */
package com.sky.forecast.weather.radar.pieces;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.sky.forecast.weather.radar.AppConfig;
import com.sky.forecast.weather.radar.MainScreen;
import com.sky.forecast.weather.radar.datamodel.location.Address;
import com.sky.forecast.weather.radar.datamodel.location.Location;
import com.sky.forecast.weather.radar.db.ApplicationModules;
import com.sky.forecast.weather.radar.db.PreferenceHelper;
import com.sky.forecast.weather.radar.forecast.AdHolder;
import com.sky.forecast.weather.radar.freeweather.R;
import com.sky.forecast.weather.radar.internet.BaseApplication;
import com.sky.forecast.weather.radar.utils.AdLoader;
import com.utility.DebugLog;

/**
 * A page of the home pager: an address with its weather for the current hour and a radar button,
 * or, for the ad entry, the page banner.
 */
public class RefreshablePiece extends Fragment {
    private Address address;
    private String summary;
    private TextView addressText, temperatureText, summaryText;
    private LinearLayout adsContainer;

    public static RefreshablePiece newInstance(Address address) {
        RefreshablePiece piece = new RefreshablePiece();
        Bundle args = new Bundle();
        // Arguments are restored when the state pager recreates the fragment, so the address
        // survives. The public flags go into the JSON with it.
        args.putString("ADDRESS", new Gson().toJson(address));
        piece.setArguments(args);
        return piece;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Rebuilt from the arguments on every creation. An address set earlier through setAddress
        // is replaced by the one first passed to newInstance.
        address = new Gson().fromJson(getArguments().getString("ADDRESS"), Address.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.piece_weather, container, false);
        addressText = view.findViewById(R.id.tv_page_address);
        temperatureText = view.findViewById(R.id.tv_page_temperature);
        summaryText = view.findViewById(R.id.tv_page_summary);
        adsContainer = view.findViewById(R.id.ll_page_ads);
        View radarButton = view.findViewById(R.id.btn_page_radar);
        radarButton.setOnClickListener(v -> ((MainScreen) getActivity()).openRadarForSelection());
        // The ad entry has no place to show radar for, so its button is hidden.
        radarButton.setVisibility(address.isAdView() ? View.GONE : View.VISIBLE);
        reload(false);
        // One banner for all place pages: the page on screen holds it, and a page change hands it on.
        if (getUserVisibleHint() || address.isAdView()) {
            refreshAds();
        }
        return view;
    }

    /**
     * Only the field changes; the arguments keep the original JSON. The page shows the new address
     * at its next reload.
     */
    public void setAddress(Address address) {
        this.address = address;
    }

    /**
     * Shows the address and its weather: from the store, or fetched when asked, when the store has
     * none, or when the current location is marked IS_NEED_UPDATE_CURRENT.
     */
    public void reload(boolean fetch) {
        // Before onCreateView there are no views to fill; the reload that onCreateView makes
        // covers that case.
        if (addressText == null) {
            return;
        }
        addressText.setText(address.getFormatted_address());
        if (getUserVisibleHint() && getActivity() instanceof MainScreen) {
            // A page rebuilt in place gets no page-selected event, so the visible one sets the title.
            ((MainScreen) getActivity()).setTitleText(address.getFormatted_address());
        }
        // The ad entry and an address without coordinates stop here. The current-location
        // placeholder has none, so it shows its name and nothing more.
        if (address.isAdView() || address.getGeometry() == null) {
            return;
        }
        // Only the current-location page reacts to the flag, which fetchWeather clears after a
        // successful fetch.
        boolean needUpdate = address.isCurrentAddress && ApplicationModules.IS_NEED_UPDATE_CURRENT
                .equals(PreferenceHelper.getKeyWeatherDataCurAllChange(getActivity()));
        // The short-circuit runs showCurrentHour only when neither fetch nor needUpdate is set, so
        // a forced fetch never first shows stored data. With both false and no row for this hour,
        // showCurrentHour returns false and a fetch follows.
        if (fetch || needUpdate || !showCurrentHour()) {
            fetchWeather();
        }
    }

    /**
     * Shows the stored weather of the current hour; false when there is none.
     */
    public boolean showCurrentHour() {
        if (addressText == null || address.isAdView()) {
            return false;
        }
        ApplicationModules.HourlyWeather hour = ApplicationModules.getInstance()
                .getCurrentHourlyWeather(getActivity(), address.getFormatted_address());
        if (hour == null) {
            return false;
        }
        summary = hour.summary;
        // Math.round rounds half up to a long: 21.5 shows as 22° and -0.5 as 0°.
        temperatureText.setText(Math.round(hour.temperature) + "°");
        summaryText.setText(hour.summary);
        // Only the visible page sets the background, so pages built off screen leave it unchanged.
        if (getUserVisibleHint()) {
            updateBackground();
        }
        return true;
    }

    private void fetchWeather() {
        // The address is captured at call time, so a setAddress during the request does not change
        // which address the reply is saved under.
        final Address fetched = address;
        Location location = fetched.getGeometry().getLocation();
        String url = AppConfig.forecastUrl + "?lat=" + location.getLat() + "&lng=" + location.getLng();
        StringRequest request = new StringRequest(Request.Method.GET, url, response -> {
            // A reply that arrives after the fragment has left its activity is dropped without
            // being saved.
            if (getActivity() == null) {
                return;
            }
            ApplicationModules.getInstance().saveHourlyWeather(getActivity(), fetched.getFormatted_address(), response);
            if (fetched.isCurrentAddress) {
                PreferenceHelper.saveKeyWeatherDataCurAllChange(getActivity(), "");
            }
            showCurrentHour();
        }, error -> DebugLog.loge(error));
        BaseApplication.getRequestQueue().add(request);
    }

    public void refreshAds() {
        // The ad entry takes the page banner; every place page uses the main banner.
        AdLoader.addAdView(adsContainer, address.isAdView() ? AdHolder.pageBannerView : AdHolder.bannerView);
    }

    /**
     * The home background follows the weather: rain or cloud gets bg2, anything else bg1.
     */
    public void updateBackground() {
        if (getActivity() instanceof MainScreen) {
            // matches needs the whole string to match, and .* on both sides turns that into a
            // substring test. "Light Rain" lowercases to "light rain" and gives bg2, "Clear" gives
            // bg1, and a null summary, before any weather is shown, also gives bg1.
            boolean grey = summary != null && summary.toLowerCase().matches(".*(rain|cloud|storm|snow).*");
            ((MainScreen) getActivity()).setBackgroundImage(grey ? R.drawable.bg2 : R.drawable.bg1);
        }
    }
}
