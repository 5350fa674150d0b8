/*
 * Checks how MainScreen finds the current location: from the IP lookup, from LocateSer once
 * location permission and a provider are available, and through the dialogs for GPS off, low
 * accuracy and no network. The Geo shadow replaces Geocoder's reverse lookup: it returns London,
 * UK only for latitude 0 and otherwise an empty list. Helpers grant the permission before starting
 * (granted), rewrite the IP row (ip), run the next started LocateSer by hand (service), return
 * from a settings screen (back) and wait for the toolbar title (shows). Network state is switched
 * on the active NetworkInfo, and changed() sends the connectivity broadcast the screen listens
 * for.
 */
package com.sky.forecast.weather.radar;

import static android.content.DialogInterface.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.location.*;
import android.net.*;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;
import com.afollestad.materialdialogs.*;
import com.sky.forecast.weather.radar.db.*;
import com.sky.forecast.weather.radar.freeweather.R;
import com.sky.forecast.weather.radar.internet.LocationRequestType;
import com.sky.forecast.weather.radar.services.LocateSer;
import java.util.*;
import org.junit.Test;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** Current location: location service, IP lookup, GPS, network. */
@Config(shadows = LocationTest.Geo.class)
public class LocationTest extends AppTestBase {
    static final String[] P = {"android.permission.ACCESS_FINE_LOCATION"};
    static final String HANOI = "Hanoi,Vietnam", GPS = LocationManager.GPS_PROVIDER;
    /**
     * 0 and -1 are the grant-result values PackageManager uses for granted and denied.
     */
    static final int[] YES = {0}, NO = {-1};
    MainScreen s;

    @Implements(Geocoder.class)
    public static class Geo {
        @Implementation
        protected List<Address> getFromLocation(double a, double b, int c) {
            Address r = new Address(Locale.UK);
            r.setLocality("London");
            r.setCountryName("UK");
            // A new Location has latitude 0, so it resolves to London, UK. Latitude 51.51 gets no
            // address, which the app shows as txt_current_location.
            return a == 0 ? Arrays.asList(r) : new ArrayList<>();
        }
    }

    Application app() { return RuntimeEnvironment.getApplication(); }
    ShadowLocationManager lm() { return shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)); }
    String toast() { return ShadowToast.getTextOfLatestToast(); }
    /**
     * Permission is granted before start, so the screen sees it on its first permission check.
     */
    void granted() { shadowOf(app()).grantPermissions(P); s = start(); }
    void changed() { app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)); idle(9); }
    /**
     * The row's columns follow cidr, city, country, code, latitude, longitude, so the title
     * becomes the city followed by ",X", e.g. "Paris,X".
     */
    void ip(String c) throws Exception { writeData("ip.csv", "h\n127.0.0.0/8," + c + ",X,XX,1,1\n"); }
    /**
     * Presses a button on the last showing AlertDialog.
     */
    void click(int b) { dialog(AlertDialog.class).getButton(b).performClick(); idle(9); }
    void back(IntentForResult r) { shadowOf(s).receiveResult(r.intent, Activity.RESULT_OK, null); idle(9); }
    void offline() { net(false); s = start(); }
    void perm(int c, int[] r) { s.onRequestPermissionsResult(c, P, r); }
    void icon() { s.getViewPager().setCurrentItem(0); s.findViewById(R.id.ivLocation).performClick(); }

    void net(boolean on) {
        // Changes the state of the existing active network in place, so the screen sees it the
        // next time it checks connectivity.
        shadowOf(((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo())
                .setConnectionStatus(on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }

    void shows(String t) throws Exception {
        TextView v = s.findViewById(R.id.tvTitle);
        waitFor(() -> v.getText().toString().equals(t));
        // waitFor gives up silently, so this assertion reports the title actually shown.
        assertEquals(t, v.getText().toString());
    }

    <T extends Dialog> T dialog(Class<T> c) {
        T f = null;
        // Keeps the last matching dialog that is still showing, or null if none is.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (c.isInstance(d) && d.isShowing()) f = c.cast(d);
        return f;
    }

    void service() {
        // The start is peeked, then the list is cleared, so the next call only sees a new start.
        // The service is built with the same intent and run so it requests a location.
        Intent i = shadowOf(app()).peekNextStartedService();
        assertEquals(LocateSer.class.getName(), i.getComponent().getClassName());
        shadowOf(app()).clearStartedServices();
        Robolectric.buildService(LocateSer.class, i).create().startCommand(0, 1);
        idle(9);
    }

    IntentForResult opened(String a, int c) {
        IntentForResult r = shadowOf(s).getNextStartedActivityForResult();
        // Action and request code are joined into one string so a single assertion checks both.
        assertEquals(a + c, r.intent.getAction() + r.requestCode);
        return r;
    }

    @Test
    public void ipLookupWithoutPermission() throws Exception {
        // forecast.csv keeps only a header, so this test depends only on the IP lookup.
        writeData("forecast.csv", "lat,lng\n");
        s = start();
        shows(HANOI);
        assertEquals("Vietnam", PreferenceManager.getDefaultSharedPreferences(app()).getString("KEY_COUNTRY", null));
        assertEquals(ApplicationModules.IS_NEED_UPDATE_CURRENT, PreferenceHelper.getKeyWeatherDataCurAllChange(app()));
        // Later IP replies with only a city, or with unreadable JSON, leave the stored current
        // address as it was.
        s.onRequestSuccess(LocationRequestType.CURRENT_LOCATION_IP, "{\"city\":\"O\"}", "");
        s.onRequestSuccess(LocationRequestType.CURRENT_LOCATION_IP, "{country_code", "");
        assertEquals(HANOI, ApplicationModules.getCurrentAddress(app()).getFormatted_address());
    }

    @Test
    public void locationServiceAtStartAndFromIcon() throws Exception {
        // The location mode is set at the secure setting, and permission is granted before start.
        Settings.Secure.putInt(app().getContentResolver(), Settings.Secure.LOCATION_MODE, 3);
        granted();
        // The IP result appears first, and then LocateSer is started.
        shows(HANOI);
        service();
        lm().simulateLocation(new Location(GPS));
        shows("London,UK");
        // The location icon lives on page 0. Clicking it moves the pager to page 1 and starts
        // LocateSer again.
        icon();
        service();
        assertEquals(1, s.getViewPager().getCurrentItem());
        Location l = new Location(GPS);
        l.setLatitude(51.51);
        lm().simulateLocation(l);
        icon();
        service();
        String cur = s.getString(R.string.txt_current_location);
        // With no address from the geocoder, the title falls back to txt_current_location. Weather
        // is then stored under that name.
        shows(cur);
        waitFor(() -> ApplicationModules.getInstance().getCurrentHourlyWeather(app(), cur) != null);
        assertEquals("Rain", ApplicationModules.getInstance().getCurrentHourlyWeather(app(), cur).summary);
    }

    @Test
    public void gpsDialogAndReturn116() throws Exception {
        // GPS is off, so starting with permission shows an AlertDialog about it.
        lm().setProviderEnabled(GPS, false);
        granted();
        shows(HANOI);
        shadowOf(app()).clearStartedServices();
        // The first refusal still starts LocateSer.
        click(BUTTON_NEGATIVE);
        service();
        ip("Paris");
        icon();
        // Refusing from the icon uses the IP lookup, which now returns Paris.
        click(BUTTON_NEGATIVE);
        shows("Paris,X");
        icon();
        click(BUTTON_POSITIVE);
        IntentForResult r = opened(Settings.ACTION_LOCATION_SOURCE_SETTINGS, 116);
        ip("Rome");
        // Coming back from settings with GPS still off falls back to the IP lookup, now Rome.
        // Coming back with GPS on starts LocateSer.
        back(r);
        shows("Rome,X");
        lm().setProviderEnabled(GPS, true);
        back(r);
        service();
    }

    @Test
    public void lowAccuracyDialog() throws Exception {
        granted();
        // With permission and the default location mode, a MaterialDialog appears. Its positive
        // button opens location settings with code 116, and LocateSer is still started.
        dialog(MaterialDialog.class).getActionButton(DialogAction.POSITIVE).performClick();
        opened(Settings.ACTION_LOCATION_SOURCE_SETTINGS, 116);
        service();
    }

    @Test
    public void permissionResultsOneLookupAtATime() throws Exception {
        s = start();
        shows(HANOI);
        // Request code 1004 carries the location permission result. A grant starts LocateSer, and
        // a grant while GPS is off shows the GPS dialog instead.
        perm(1004, YES);
        service();
        lm().setProviderEnabled(GPS, false);
        perm(1004, YES);
        assertNotNull(dialog(AlertDialog.class));
        ip("Oslo");
        // A denial falls back to the IP lookup. Repeated denials, including one while offline,
        // create no new dialog, because the latest dialog stays the same instance.
        perm(1004, NO);
        Dialog d = ShadowDialog.getLatestDialog();
        perm(1004, NO);
        assertSame(d, ShadowDialog.getLatestDialog());
        shows("Oslo,X");
        net(false);
        perm(1004, NO);
        assertSame(d, ShadowDialog.getLatestDialog());
        // Denying request 1010 shows the phone-state toast.
        perm(1010, NO);
        assertEquals(s.getString(R.string.lbl_alert_phone_state_permission_denied), toast());
    }

    @Test
    public void ipLookupErrorShowsSavedList() throws Exception {
        // An ip.csv with only a header matches no address. The screen then shows the saved list,
        // with Lima first, and the not-found toast.
        writeData("ip.csv", "cidr\n");
        Preference.saveAddressList(app(), new ArrayList<>(Arrays.asList(
                new com.sky.forecast.weather.radar.datamodel.location.Address("Lima", false))));
        s = start();
        shows("Lima");
        assertEquals(s.getString(R.string.msg_location_not_found), toast());
    }

    @Test
    public void noNetworkDialogAndReturn115() throws Exception {
        offline();
        // Offline start shows an AlertDialog. Its positive button opens Wi-Fi settings with code
        // 115, and returning while online runs the IP lookup.
        click(BUTTON_POSITIVE);
        IntentForResult r = opened(Settings.ACTION_WIFI_SETTINGS, 115);
        net(true);
        back(r);
        shows(HANOI);
    }

    @Test
    public void reconnectAndLoss() throws Exception {
        offline();
        Dialog d = dialog(AlertDialog.class);
        net(true);
        // A connectivity broadcast while online closes the no-network dialog and loads the
        // address.
        changed();
        assertFalse(d.isShowing());
        shows(HANOI);
        Object adapter = s.getViewPager().getAdapter();
        // A further change rebuilds the pager with a new adapter instance. A change to offline
        // shows the network toast.
        changed();
        assertNotSame(adapter, s.getViewPager().getAdapter());
        net(false);
        changed();
        assertEquals(s.getString(R.string.network_not_found), toast());
    }

    @Test
    public void backgroundChangeRetriedOnResume() throws Exception {
        offline();
        Dialog d = dialog(AlertDialog.class);
        // While paused, the connectivity change is not acted on and the dialog stays up. Resuming
        // picks it up and loads the address.
        controller.pause();
        net(true);
        changed();
        assertTrue(d.isShowing());
        controller.resume();
        assertFalse(d.isShowing());
        shows(HANOI);
    }
}
