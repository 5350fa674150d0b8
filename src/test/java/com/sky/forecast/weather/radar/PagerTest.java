/*
 * Checks the home pager: page order, weather text per page, toolbar title, background image and
 * the hourly weather table. A listener on the shared request queue counts events with code 0 into
 * n, so tests can assert how many requests ran. save grants coarse location, stores Hanoi as the
 * current address and saves the given places, or London when none are given. home then waits until
 * pages 1 and 2 show weather. fc builds hourly JSON whose times count from H, so tests control
 * which row is the current hour.
 */
package com.sky.forecast.weather.radar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.*;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;
import android.widget.*;
import com.sky.forecast.weather.radar.adapter.HomePagerAdapter;
import com.sky.forecast.weather.radar.datamodel.location.*;
import com.sky.forecast.weather.radar.db.*;
import com.sky.forecast.weather.radar.freeweather.R;
import com.sky.forecast.weather.radar.internet.BaseApplication;
import java.lang.reflect.Field;
import java.util.*;
import org.junit.*;
import org.robolectric.RuntimeEnvironment;

/** The home pager: pages, weather, title, background, hourly store. */
public class PagerTest extends AppTestBase {
    static final String HN = "Hanoi,Vietnam", CSV = "lat,lng,hour,temperature,summary\n21.03,105.85,0,25,Hot\n";
    Application c = RuntimeEnvironment.getApplication();
    /**
     * Start of the current hour in seconds: division truncates the milliseconds to whole hours,
     * then 3600 converts back, e.g. 7,250,000 ms gives 2 hours, or 7200 s.
     */
    long H = System.currentTimeMillis() / 3600000 * 3600;
    int n;

    @Before
    public void count() {
        // Registered before start() so requests made during start-up are counted too.
        BaseApplication.getRequestQueue().addRequestEventListener((r, e) -> n += e == 0 ? 1 : 0);
    }

    Address a(String name, double lat, double lng) {
        Address x = new Address(name, false);
        x.setGeometry(new Geometry(new Location(lat, lng)));
        return x;
    }

    void save(Address... saved) {
        shadowOf(c).grantPermissions("android.permission.ACCESS_COARSE_LOCATION");
        PreferenceHelper.saveObjectSPR(a(HN, 21.03, 105.85), "KEY_OBJECT_ADDRESS", c);
        // With no addresses given, London is saved so page 2 always exists.
        Preference.saveAddressList(c, new ArrayList<>(Arrays.asList(saved.length > 0 ? saved : new Address[]{a("London", 51.51, -0.13)})));
    }

    MainScreen home(Address... saved) throws Exception {
        save(saved);
        MainScreen s = start();
        waitFor(() -> !t(s, 1).isEmpty() && !t(s, 2).isEmpty());
        return s;
    }

    String t(MainScreen s, int page, int... id) {
        View v = ((HomePagerAdapter) s.getViewPager().getAdapter()).getItem(page).getView();
        String r = ((TextView) v.findViewById(id.length > 0 ? id[0] : R.id.tv_page_temperature)).getText().toString();
        // Without an id, the temperature and summary are joined, e.g. "31°Clear". With an id, only
        // that view's text is returned.
        return id.length > 0 ? r : r + ((TextView) v.findViewById(R.id.tv_page_summary)).getText();
    }

    String title(MainScreen s) {
        return ((TextView) s.findViewById(R.id.tvTitle)).getText().toString();
    }

    String fc(int from, int... t) {
        String j = "";
        for (int i = 0; i < t.length; i++) {
            // fc(-2, 1, 2, 3, 4) gives times H-7200, H-3600, H and H+3600 with summaries S1 to S4,
            // so the current-hour row has temperature 3.
            j += (i > 0 ? "," : "") + "{\"time\":" + (H + (from + i) * 3600L) + ",\"temperature\":" + t[i] + ",\"summary\":\"S" + t[i] + "\"}";
        }
        return "{\"hourly\":[" + j + "]}";
    }

    int bg(MainScreen s) {
        return shadowOf(((ImageView) s.findViewById(R.id.ivHome)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void pagesShowAdFirstThenAddressesWithCurrentHourWeather() throws Exception {
        // The address flagged true is the advertisement and takes page 0. Pages 1 and 2 show the
        // hour-0 rows of forecast.csv for Hanoi and London.
        MainScreen s = home(new Address("Sponsor", true), a("London", 51.51, -0.13));
        assertEquals(3, s.getViewPager().getAdapter().getCount());
        assertEquals("Sponsor", t(s, 0, R.id.tv_page_address));
        assertEquals("31°Clear", t(s, 1));
        assertEquals("12°Rain", t(s, 2));
        ApplicationModules.getInstance().saveHourlyWeather(c, "London", fc(0, 5));
        // A time tick makes the pages reread the store, so London shows the newly saved row.
        c.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        idle(100);
        assertEquals("5°S5", t(s, 2));
    }

    @Test
    public void titleFollowsSelectedPage() throws Exception {
        MainScreen s = home();
        assertEquals(HN, title(s));
        s.getViewPager().setCurrentItem(2);
        assertEquals("London", title(s));
        s.getViewPager().setCurrentItem(0);
        // Page 0's title is the advertisement label, not the advertisement address's name.
        assertEquals(c.getString(R.string.txt_advertisement), title(s));
        assertEquals(3, s.getViewPager().getAdapter().getCount());
    }

    @Test
    public void widgetExtrasSelectAddress() {
        save();
        // The widget name is matched without regard to case, so "LONDON" selects the London page.
        MainScreen s = start(new Intent(c, MainScreen.class).putExtra("KEY_HAS_WIDGET", true).putExtra("KEY_LOCATION_WIDGET", "LONDON"));
        assertEquals(2, s.getViewPager().getCurrentItem());
        assertEquals("London", title(s));
    }

    @Test
    public void resumeAfterMinuteInBackgroundRefreshesCurrentPage() throws Exception {
        MainScreen s = home();
        writeData("forecast.csv", CSV);
        controller.pause().resume();
        // A quick pause and resume makes no new request. The two counted requests are the start-up
        // fetches.
        assertEquals(2, n);
        controller.pause();
        Field f = MainScreen.class.getDeclaredField("lastResumeTime");
        f.setAccessible(true);
        // Moving lastResumeTime back 61 s makes the next resume count as more than a minute away,
        // which refetches the current page from the rewritten CSV.
        f.setLong(s, f.getLong(s) - 61000);
        controller.resume();
        waitFor(() -> t(s, 1).equals("25°Hot"));
        assertEquals("25°Hot", t(s, 1));
    }

    @Test
    public void storeReadsCurrentHourAndStartClearsPastHours() {
        ApplicationModules m = ApplicationModules.getInstance();
        m.saveHourlyWeather(c, "X", fc(-2, 1, 2, 3, 4));
        assertEquals(3, m.getCurrentHourlyWeather(c, "X").temperature, 0);
        start();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(c.getDatabasePath("weather.db").getPath(), null, 0);
        // Starting the home screen deletes rows older than the current hour. The current row then
        // reads S3.
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "hourly_weather", "time<" + H));
        db.close();
        assertEquals("S3", m.getCurrentHourlyWeather(c, "X").summary);
    }

    @Test
    public void localeChangeRestartsHome() {
        MainScreen s = start();
        shadowOf(s).clearNextStartedActivities();
        // Restoring state before any locale change starts nothing.
        controller.restoreInstanceState(new Bundle());
        assertNull(shadowOf(s).getNextStartedActivity());
        c.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        idle(100);
        controller.restoreInstanceState(new Bundle());
        Intent i = shadowOf(s).getNextStartedActivity();
        assertEquals(MainScreen.class.getName(), i.getComponent().getClassName());
        // After the locale broadcast, restoring state restarts MainScreen in a cleared task and
        // finishes this instance.
        assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0 && s.isFinishing());
    }

    @Test
    public void backgroundFollowsWeatherWhileAutoOn() throws Exception {
        MainScreen s = home();
        // While auto background is on, the Clear page gets bg1 and the Rain page gets bg2.
        assertEquals(R.drawable.bg1, bg(s));
        s.getViewPager().setCurrentItem(2);
        assertEquals(R.drawable.bg2, bg(s));
        s.findViewById(R.id.auto_change_bg).performClick();
        s.getViewPager().setCurrentItem(1);
        // With auto background off, the image becomes a plain colour drawable. Turning it back on
        // restores the weather image for the current page.
        assertTrue(((ImageView) s.findViewById(R.id.ivHome)).getDrawable() instanceof ColorDrawable);
        s.findViewById(R.id.auto_change_bg).performClick();
        assertEquals(R.drawable.bg1, bg(s));
        s.setBackgroundRes(R.drawable.bg2);
        // Setting a background directly leaves the pager visible.
        assertEquals(View.VISIBLE, s.getViewPager().getVisibility());
    }

    @Test
    public void currentLocationWithoutGeometryIsListedButNotFetched() {
        Preference.saveAddressList(c, new ArrayList<>(Arrays.asList(a("London", 51.51, -0.13))));
        // With no active network, the current location is listed on page 1 under
        // txt_current_location but is not fetched, so n counts 1.
        shadowOf((ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MainScreen s = start();
        assertEquals(c.getString(R.string.txt_current_location), t(s, 1, R.id.tv_page_address));
        assertEquals(1, n);
        new PreferenceHelper().saveBooleanSPR("KEY_CURRENT_LOCATION", false, c);
        // With KEY_CURRENT_LOCATION off, the address list starts with London.
        assertEquals("London", ApplicationModules.getAddressList(c).get(0).getFormatted_address());
    }

    @Test
    public void forecastFetchedOnceThenStoredUnlessMarked() throws Exception {
        MainScreen s = home();
        writeData("forecast.csv", CSV);
        Intent l = new Intent("com.droidteam.weather.location.service");
        c.sendBroadcast(l);
        idle(100);
        // A location-service broadcast alone makes no new request, and page 1 keeps the stored
        // weather.
        assertEquals(2, n);
        assertEquals("31°Clear", t(s, 1));
        // With IS_NEED_UPDATE_CURRENT set, the next broadcast refetches page 1 and clears the flag
        // to an empty string.
        PreferenceHelper.saveKeyWeatherDataCurAllChange(c, ApplicationModules.IS_NEED_UPDATE_CURRENT);
        c.sendBroadcast(l);
        waitFor(() -> t(s, 1).equals("25°Hot"));
        assertEquals("25°Hot", t(s, 1));
        assertEquals("", PreferenceHelper.getKeyWeatherDataCurAllChange(c));
    }
}
