/*
 * The drawer fragment with two navigation rows and four setting checkboxes. A row click closes the
 * drawer through the static fields set in setUp, then passes the row number to the
 * DrawerItemListener. Each box writes its preference on click and asks the MainScreen activity to
 * apply it. onResume and onLockStateChanged copy the stored state back into the boxes. setUp must
 * be called while the fragment is attached to a MainScreen, since it registers this fragment as
 * that screen's lock listener.
 */
package com.sky.forecast.weather.radar.pieces;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.sky.forecast.weather.radar.MainScreen;
import com.sky.forecast.weather.radar.dailynoti.DailyNotiPreferences;
import com.sky.forecast.weather.radar.db.PreferenceHelper;
import com.sky.forecast.weather.radar.forecast.LockStateListener;
import com.sky.forecast.weather.radar.freeweather.R;
import com.sky.forecast.weather.radar.services.NotiSer;

/**
 * The settings drawer: My locations (row 0), Home (row 1) and the app's settings.
 */
public class NaviDrawFrag extends Fragment implements LockStateListener {
    /**
     * Static, so they hold whatever the latest setUp call passed, across every instance of this
     * fragment.
     */
    public static DrawerLayout drawerLayout;
    public static View drawerView;
    private DrawerItemListener drawerItemListener;
    private final PreferenceHelper preferenceHelper = new PreferenceHelper();
    /**
     * Null until onCreateView. onLockStateChanged and refreshAutoChangeBg check for that. onResume
     * runs after onCreateView, so it uses the boxes directly.
     */
    private CheckBox autoChangeBgBox, lockScreenBox, notificationBox, dailyNewsBox;

    public interface DrawerItemListener {
        void onDrawerItemSelected(int position);
    }

    /**
     * Replaces any earlier listener. With none set, a row click only closes the drawer.
     */
    public void setDrawerItemListener(DrawerItemListener listener) {
        drawerItemListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.navi_draw_frag, container, false);
        view.findViewById(R.id.tv_drawer_my_locations).setOnClickListener(v -> selectItem(0));
        view.findViewById(R.id.tv_drawer_home).setOnClickListener(v -> selectItem(1));
        autoChangeBgBox = view.findViewById(R.id.cb_drawer_auto_change_bg);
        lockScreenBox = view.findViewById(R.id.cb_drawer_lock_screen);
        notificationBox = view.findViewById(R.id.cb_drawer_notification);
        dailyNewsBox = view.findViewById(R.id.cb_drawer_daily_news);
        autoChangeBgBox.setOnClickListener(v -> {
            // A CheckBox has already toggled when its click listener runs, so isChecked gives the
            // new state being saved.
            preferenceHelper.saveBooleanSPR("key_auto_change_bg", autoChangeBgBox.isChecked(), getActivity());
            mainScreen().refreshBackgroundState();
        });
        lockScreenBox.setOnClickListener(v -> {
            // The home lock button decides; the box shows the stored state until it changes.
            lockScreenBox.setChecked(isLockScreenOn());
            // performClick runs the home lock button's own click handler, as if the user had
            // tapped it there.
            mainScreen().findViewById(R.id.ll_lock_home).performClick();
        });
        notificationBox.setOnClickListener(v -> {
            preferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", notificationBox.isChecked(), getActivity());
            // Called for both on and off, after the preference has been saved.
            mainScreen().startNotificationService();
            if (!notificationBox.isChecked()) {
                // Off: the notification goes at once, and the half-hour alarm that reposts it too.
                NotificationManagerCompat.from(getActivity()).cancel(NotiSer.NOTIFICATION_ID);
                ((AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE))
                        .cancel(PendingIntent.getService(getActivity(), 0, new Intent(getActivity(), NotiSer.class), 0));
            }
        });
        dailyNewsBox.setOnClickListener(v -> {
            // Saved before the dialog, so the dialog's handling can turn the setting off again.
            DailyNotiPreferences.setEnabled(getActivity(), dailyNewsBox.isChecked());
            if (dailyNewsBox.isChecked()) {
                // Ticking requires the permission: after two cancels the news is turned off.
                mainScreen().showOverlayPermissionDialog(true);
                // Re-reading the store makes the box follow any change the dialog has already
                // written.
                dailyNewsBox.setChecked(DailyNotiPreferences.isEnabled(getActivity()));
            }
        });
        return view;
    }

    /**
     * An unchecked cast: getActivity is null once the fragment is detached, and any other activity
     * type throws here.
     */
    private MainScreen mainScreen() {
        return (MainScreen) getActivity();
    }

    /**
     * Reads false when the key was never written.
     */
    private boolean isLockScreenOn() {
        return preferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getActivity());
    }

    private void selectItem(int position) {
        // Null until setUp has run, in which case only the listener is told.
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(drawerView);
        }
        if (drawerItemListener != null) {
            drawerItemListener.onDrawerItemSelected(position);
        }
    }

    public void setUp(int fragmentId, DrawerLayout drawerLayout, Toolbar toolbar) {
        // The drawer view is found in the activity, by the id the caller passes, not in this
        // fragment's own view.
        NaviDrawFrag.drawerView = getActivity().findViewById(fragmentId);
        NaviDrawFrag.drawerLayout = drawerLayout;
        mainScreen().setLockListener(this);
        // The action bar set up after this clears the toolbar's navigation icon: the drawer's menu
        // icon is put back once the screen is laid out.
        drawerLayout.post(() -> toolbar.setNavigationIcon(R.drawable.ic_menu));
    }

    public void refreshAutoChangeBg() {
        // A drawer left from a screen that was closed has no activity; the new drawer shows it.
        if (autoChangeBgBox != null && getActivity() != null) {
            // Defaults to true when never saved, unlike the other boxes, which read false for a
            // missing key.
            autoChangeBgBox.setChecked(preferenceHelper.getBooleanSPR("key_auto_change_bg", getActivity(), true));
        }
    }

    @Override
    public void onLockStateChanged(boolean isLockScreen, String tag) {
        if (lockScreenBox != null) {
            // The check covers a lock change that arrives before onCreateView.
            lockScreenBox.setChecked(isLockScreen);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every box is reloaded from the stored preferences on each resume, so changes made
        // elsewhere meanwhile show.
        lockScreenBox.setChecked(isLockScreenOn());
        notificationBox.setChecked(preferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", getActivity()));
        dailyNewsBox.setChecked(DailyNotiPreferences.isEnabled(getActivity()));
        refreshAutoChangeBg();
    }
}
