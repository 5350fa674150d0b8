/*
 * Drives the navigation drawer and the features behind its rows on a started MainScreen. Small
 * helpers find views on the current screen and click them with 100 ms of idle, settle the drawer
 * before reading its state, and read what Robolectric recorded: started and stopped services,
 * activities started for a result, window-manager views and drawable resource ids. Overlay
 * permission is granted through grant(), which also returns the settings result to the screen. The
 * lock screen, ongoing notification and daily news rows are each checked for turning on, turning
 * off and the services, alarms or overlays they start.
 */
package com.sky.forecast.weather.radar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.support.v7.widget.Toolbar;
import android.view.*;
import android.widget.*;
import com.afollestad.materialdialogs.*;
import com.sky.forecast.weather.radar.dailynoti.DailyNotiPreferences;
import com.sky.forecast.weather.radar.db.ApplicationModules;
import com.sky.forecast.weather.radar.freeweather.R;
import com.sky.forecast.weather.radar.pieces.NaviDrawFrag;
import com.sky.forecast.weather.radar.screens.MyLocatScreen;
import com.sky.forecast.weather.radar.services.*;
import java.util.List;
import org.junit.Test;
import org.robolectric.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** Settings drawer, lock screen, ongoing notification, daily weather news. */
public class DrawerAndLockTest extends AppTestBase {
    /**
     * Field initialisers run per test instance, after Robolectric has created the application.
     */
    Application app = RuntimeEnvironment.getApplication();
    MainScreen a;
    static final String LOCK = "KEY_LOCK_SCREEN";

    <T extends View> T v(int id) { return a.findViewById(id); }

    void click(int id) { v(id).performClick(); idle(100); }

    SharedPreferences sp() { return android.preference.PreferenceManager.getDefaultSharedPreferences(app); }

    boolean pref(String k) { return sp().getBoolean(k, false); }

    boolean open() {
        // The drawer slides with a scroller, so each round of idle plus computeScroll moves it
        // further. Twenty rounds bring it to rest before isDrawerOpen is read.
        for (int i = 0; i < 20; i++) { idle(50); NaviDrawFrag.drawerLayout.computeScroll(); }
        return NaviDrawFrag.drawerLayout.isDrawerOpen(NaviDrawFrag.drawerView);
    }

    void menu() {
        Toolbar t = v(R.id.toolbar);
        // The toolbar's navigation button is an ImageButton child, so clicking ImageButton
        // children toggles the drawer.
        for (int i = 0; i < t.getChildCount(); i++) if (t.getChildAt(i) instanceof ImageButton) t.getChildAt(i).performClick();
    }

    /**
     * Returns the resource id the image was created from, so tests compare it directly with
     * R.drawable ids.
     */
    int icon(int id) { return shadowOf(((ImageView) v(id)).getDrawable()).getCreatedFromResId(); }

    boolean started(Class<?> c) {
        // Polling consumes the recorded start queue, so a later call only sees services started
        // since. It stops at the first match and leaves any later entries queued.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
            if (i.getComponent().getClassName().equals(c.getName())) return true;
        return false;
    }

    IntentForResult result() { return shadowOf(a).getNextStartedActivityForResult(); }

    void grant(IntentForResult r) {
        // Overlay permission must be on before the result arrives, because the screen checks it
        // when handling the result.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, null);
        idle(100);
    }

    View overlay() {
        // Overlays are added through the window manager rather than to the activity, so the
        // shadow's view list is searched for the one holding the overlay address text.
        for (View o : ((ShadowWindowManagerImpl) Shadow.extract(a.getSystemService(Context.WINDOW_SERVICE))).getViews())
            if (o.findViewById(R.id.tv_overlay_address) != null) return o;
        return null;
    }

    void press(Dialog d, DialogAction w) { ((MaterialDialog) d).getActionButton(w).performClick(); idle(100); }

    @Test
    public void settingsExtraOpensDrawerAndBackClosesIt() {
        a = start(new Intent().putExtra("OPEN_APP_SETTINGS", true));
        // The OPEN_APP_SETTINGS extra makes the screen open the drawer itself once the splash has
        // run.
        assertTrue(open());
        a.onBackPressed();
        // Back closes the open drawer instead of leaving the screen.
        assertFalse(open());
    }

    @Test
    public void menuIconTogglesDrawer() {
        a = start();
        assertFalse(open());
        menu();
        assertTrue(open());
        menu();
        assertFalse(open());
    }

    @Test
    public void drawerRowsOpenMyLocationsAndFirstAddress() {
        a = start();
        a.getViewPager().setCurrentItem(0);
        click(R.id.tv_drawer_home);
        // The home row moves the pager from page 0 to page 1.
        assertEquals(1, a.getViewPager().getCurrentItem());
        click(R.id.tv_drawer_my_locations);
        IntentForResult r = result();
        assertEquals(MyLocatScreen.class.getName(), r.intent.getComponent().getClassName());
        // My locations is opened for a result with request code 110, the same code
        // LocationsAndRadarTest expects from its other entry points.
        assertEquals(110, r.requestCode);
    }

    @Test
    public void drawerAutoBackgroundSharesToolbarButton() {
        a = start();
        CheckBox b = v(R.id.cb_drawer_auto_change_bg);
        // Auto background starts checked on a fresh install.
        assertTrue(b.isChecked());
        click(R.id.cb_drawer_auto_change_bg);
        assertFalse(pref("key_auto_change_bg"));
        // After the box is unchecked, the toolbar button shows ic_auto_change_bg_on.
        assertEquals(R.drawable.ic_auto_change_bg_on, icon(R.id.auto_change_bg));
        click(R.id.auto_change_bg);
        // The toolbar button changes the same setting, so clicking it checks the drawer box again.
        assertTrue(b.isChecked());
        click(R.id.auto_change_bg);
        // The setting is turned off once more and the screen recreated, to show the box state is
        // read back from preferences. The pager still holds its two pages.
        controller.recreate();
        a = controller.get();
        idle(8000);
        assertFalse(((CheckBox) v(R.id.cb_drawer_auto_change_bg)).isChecked());
        assertEquals(2, a.getViewPager().getAdapter().getCount());
    }

    @Test
    public void lockButtonWithoutOverlayAsksAndGrantTurnsOn() {
        a = start();
        click(R.id.ll_lock_home);
        IntentForResult r = result();
        // Without overlay permission the button only asks for it. The lock preference stays false
        // until the result comes back granted.
        assertFalse(pref(LOCK));
        grant(r);
        assertTrue(pref(LOCK));
        assertTrue(started(LockActSer.class));
        assertEquals(R.drawable.ic_lock_home, icon(R.id.iv_lock_home));
        assertTrue(((CheckBox) v(R.id.cb_drawer_lock_screen)).isChecked());
    }

    @Test
    public void lockBoxOnDialogOffUnlockBroadcastSetsIcon() {
        // Overlay permission is already allowed here, so the checkbox turns the lock on at once
        // without a permission request.
        ShadowSettings.setCanDrawOverlays(true);
        a = start();
        while (shadowOf(app).getNextStoppedService() != null) ;
        CheckBox b = v(R.id.cb_drawer_lock_screen);
        click(R.id.cb_drawer_lock_screen);
        assertTrue(pref(LOCK) && b.isChecked());
        assertTrue(started(LockActSer.class));
        click(R.id.cb_drawer_lock_screen);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertFalse(pref(LOCK) || b.isChecked());
        assertEquals(R.drawable.ic_unlock_home, icon(R.id.iv_lock_home));
        assertEquals(LockActSer.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // The preference is changed behind the screen's back. The unlock broadcast then makes it
        // reread the preference and refresh both the icon and the checkbox.
        sp().edit().putBoolean(LOCK, true).commit();
        app.sendBroadcast(new Intent("com.sky.forecast.weather.radar.unlock"));
        idle(100);
        assertEquals(R.drawable.ic_lock_home, icon(R.id.iv_lock_home));
        assertTrue(b.isChecked());
    }

    @Test
    public void notificationPostsNowAndReplacesHalfHourAlarm() throws Exception {
        a = start();
        // The notification title comes from the stored current address, so the test waits for the
        // IP lookup to store it.
        waitFor(() -> ApplicationModules.getCurrentAddress(a) != null);
        click(R.id.cb_drawer_notification);
        assertTrue(started(NotiSer.class));
        // A second call still leaves exactly one alarm, so starting the service replaces the
        // half-hour alarm instead of adding another.
        a.startNotificationService();
        ShadowAlarmManager am = shadowOf((AlarmManager) a.getSystemService(Context.ALARM_SERVICE));
        List<ShadowAlarmManager.ScheduledAlarm> l = am.getScheduledAlarms();
        assertEquals(1, l.size());
        assertEquals(AlarmManager.INTERVAL_HALF_HOUR, l.get(0).interval);
        assertEquals(NotiSer.class.getName(), shadowOf(l.get(0).operation).getSavedIntent().getComponent().getClassName());
        // Robolectric records started services without running them, so NotiSer is built and given
        // a start command by hand.
        Robolectric.buildService(NotiSer.class).create().startCommand(0, 1);
        ShadowNotificationManager nm = shadowOf((NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE));
        assertEquals("Hanoi,Vietnam", nm.getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
        click(R.id.cb_drawer_notification);
        // Unchecking removes both the posted notification and the repeating alarm.
        assertTrue(nm.getAllNotifications().isEmpty() && am.getScheduledAlarms().isEmpty());
    }

    @Test
    public void dailyNewsBoxAsksOverlayAndGrantOpensNews() throws Exception {
        a = start();
        waitFor(() -> ApplicationModules.getCurrentAddress(a) != null);
        click(R.id.cb_drawer_daily_news);
        // Daily news starts on, so the first click turns it off.
        assertFalse(DailyNotiPreferences.isEnabled(a));
        click(R.id.cb_drawer_daily_news);
        assertTrue(DailyNotiPreferences.isEnabled(a));
        // Turning it on shows a MaterialDialog. Its positive button asks for overlay permission,
        // and the grant shows the overlay with the current address.
        press(ShadowDialog.getLatestDialog(), DialogAction.POSITIVE);
        grant(result());
        View o = overlay();
        assertEquals("Hanoi,Vietnam", ((TextView) o.findViewById(R.id.tv_overlay_address)).getText().toString());
        o.findViewById(R.id.btn_overlay_close).performClick();
        // The close button removes the overlay from the window manager.
        assertNull(overlay());
    }

    @Test
    public void newsBoxCancelledTwiceTurnsNewsOff() {
        a = start();
        // Each round turns news off and on again and cancels the dialog. The dialog is showing
        // only in rounds 0 and 1. In round 2 none is showing, and news ends off with the box
        // unchecked.
        for (int i = 0; i < 3; i++) {
            click(R.id.cb_drawer_daily_news);
            click(R.id.cb_drawer_daily_news);
            Dialog d = ShadowDialog.getLatestDialog();
            assertEquals(i < 2, d.isShowing());
            press(d, DialogAction.NEGATIVE);
        }
        assertFalse(DailyNotiPreferences.isEnabled(a) || ((CheckBox) v(R.id.cb_drawer_daily_news)).isChecked());
    }
}
