/*
 * Checks how MainScreen opens My locations and Radar for a result and applies what they send back.
 * The G shadow answers every Geocoder name search with the static list G.found, which a test fills
 * before adding a place. home saves the given addresses and starts the screen. open asserts the
 * next started-for-result activity, keeps its intent in req and builds that activity for real.
 * back returns its result code and data to MainScreen under req. The pager always holds an
 * advertisement page and the current location ahead of the saved places.
 */
package com.sky.forecast.weather.radar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Geocoder;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.*;
import com.sky.forecast.weather.radar.adapter.HomePagerAdapter;
import com.sky.forecast.weather.radar.datamodel.location.*;
import com.sky.forecast.weather.radar.db.Preference;
import com.sky.forecast.weather.radar.freeweather.R;
import com.sky.forecast.weather.radar.screens.MyLocatScreen;
import com.sky.forecast.weather.radar.screens.radar.RadarScreen;
import java.util.*;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

/** My locations and Radar as the home screen opens them and takes their results. */
@Config(shadows = LocationsAndRadarTest.G.class)
public class LocationsAndRadarTest extends AppTestBase {
    @Implements(Geocoder.class)
    public static class G {
        static List<android.location.Address> found;

        @Implementation
        protected List<android.location.Address> getFromLocationName(String n, int max) {
            // Returns the list itself, so places added to found after it is set are returned too.
            return found;
        }
    }

    MainScreen m;
    Intent req;

    static Address at(String n, double lat, double lng) {
        Address a = new Address(n, false);
        a.setGeometry(new Geometry(new Location(lat, lng)));
        return a;
    }

    void home(Address... saved) throws Exception {
        Preference.saveAddressList(RuntimeEnvironment.getApplication(), new ArrayList<>(Arrays.asList(saved)));
        m = start();
        // Pages are the advertisement page, the current location and each saved place, e.g. two
        // saved places give 4 pages.
        waitFor(() -> count() == saved.length + 2 && title().equals("Hanoi,Vietnam"));
    }

    int count() {
        return m.getViewPager().getAdapter().getCount();
    }

    String title() {
        return ((TextView) m.findViewById(R.id.tvTitle)).getText().toString();
    }

    <T extends Activity> T open(int code, Class<T> c) {
        IntentForResult r = shadowOf(m).getNextStartedActivityForResult();
        assertEquals(code, r.requestCode);
        assertEquals(c.getName(), r.intent.getComponent().getClassName());
        req = r.intent;
        // The screen is taken through its whole start-up so its views can be filled and clicked.
        return Robolectric.buildActivity(c, req).setup().get();
    }

    MyLocatScreen locations() {
        m.openLocationScreen();
        return open(110, MyLocatScreen.class);
    }

    Intent back(Activity a) {
        Intent d = shadowOf(a).getResultIntent();
        // Delivers the result as MainScreen would get it, with the same request intent it started.
        shadowOf(m).receiveResult(req, shadowOf(a).getResultCode(), d);
        idle(500);
        return d;
    }

    String radar(int page) {
        m.getViewPager().setCurrentItem(page);
        m.openRadarForSelection();
        Intent i = shadowOf(m).getNextStartedActivityForResult().intent;
        // 9 is returned when an extra is missing, so a missing coordinate shows as 9.0 in the
        // joined string.
        return i.getStringExtra("ADDRESS_NAME") + i.getDoubleExtra("ADDRESS_LAT", 9) + "," + i.getDoubleExtra("ADDRESS_LNG", 9);
    }

    void add(MyLocatScreen s, String name) {
        ((TextView) s.findViewById(R.id.et_place_name)).setText(name);
        s.findViewById(R.id.btn_add_place).performClick();
    }

    @Test
    public void titleDrawerRowAndCallOpenMyLocations() throws Exception {
        home();
        // The toolbar title, the drawer row and openLocationScreen all open My locations with
        // request code 110.
        m.findViewById(R.id.llTitleToolbar).performClick();
        open(110, MyLocatScreen.class);
        m.findViewById(R.id.tv_drawer_my_locations).performClick();
        open(110, MyLocatScreen.class);
        locations();
    }

    @Test
    public void addsFoundPlaceOnlyAndPagerFollows() throws Exception {
        home();
        MyLocatScreen s = locations();
        ListView lv = s.findViewById(R.id.lv_addresses);
        // An empty search result adds nothing. The list keeps only its current-location row and
        // the place-not-found toast is shown.
        G.found = new ArrayList<>();
        add(s, "Atlantis");
        assertEquals(1, lv.getCount());
        assertEquals(s.getString(R.string.msg_place_not_found), ShadowToast.getTextOfLatestToast());
        android.location.Address p = new android.location.Address(Locale.UK);
        p.setLocality("London");
        p.setCountryName("UK");
        p.setLatitude(51.51);
        p.setLongitude(-0.13);
        G.found.add(p);
        // The name typed does not matter: the added row and page title come from the geocoder's
        // locality and country.
        add(s, "london");
        assertEquals(2, lv.getCount());
        // The result flags that the list changed, and the pager grows from 2 to 3 pages.
        assertTrue(back(s).hasExtra("KEY_ADDRESS_LIST_BE_CHANGED"));
        assertEquals(3, count());
        m.getViewPager().setCurrentItem(2);
        assertEquals("London,UK", title());
    }

    @Test
    public void removesPlaceAndCurrentLocation() throws Exception {
        home(at("Paris", 48.85, 2.35));
        MyLocatScreen s = locations();
        ListView lv = s.findViewById(R.id.lv_addresses);
        // Row 1 (Paris) is removed first, then row 0 (the current location). Removing the current
        // location turns KEY_CURRENT_LOCATION off, so home keeps only its advertisement page.
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, 1, 1);
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, 0, 0);
        assertEquals(0, lv.getCount());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(s).getBoolean("KEY_CURRENT_LOCATION", true));
        back(s);
        assertEquals(1, count());
    }

    @Test
    public void tappedPlaceIsSelectedAtHome() throws Exception {
        home(at("Paris", 48.85, 2.35), at("London", 51.51, -0.13));
        MyLocatScreen s = locations();
        ((ListView) s.findViewById(R.id.lv_addresses)).performItemClick(null, 2, 2);
        back(s);
        assertEquals(3, m.getViewPager().getCurrentItem());
        assertEquals("London", title());
    }

    @Test
    public void radarShowsSelectedPlaceAndBackSelectsIt() throws Exception {
        home(at("Paris", 48.85, 2.35), at("London", 51.51, -0.13));
        ViewPager vp = m.getViewPager();
        vp.setCurrentItem(2);
        ((HomePagerAdapter) vp.getAdapter()).getItem(2).getView().findViewById(R.id.btn_page_radar).performClick();
        RadarScreen r = open(888, RadarScreen.class);
        assertEquals("Paris", ((TextView) r.findViewById(R.id.tv_radar_name)).getText().toString());
        assertEquals(AppConfig.radarUrl + "?lat=48.85&lng=2.35", shadowOf((WebView) r.findViewById(R.id.wv_radar)).getLastLoadedUrl());
        r.onBackPressed();
        // The pager is moved away before the result returns, to show that the radar result selects
        // the place it showed again.
        vp.setCurrentItem(1);
        back(r);
        assertEquals(2, vp.getCurrentItem());
    }

    @Test
    public void radarFromAdPageUsesFirstAndNoPointIsZero() throws Exception {
        home(new Address("Nowhere", false));
        // Radar from the advertisement page uses the first address, the current location. A saved
        // address without geometry sends 0.0,0.0.
        assertEquals("Hanoi,Vietnam21.03,105.85", radar(0));
        assertEquals("Nowhere0.0,0.0", radar(2));
    }
}
