/*
 * Robolectric tests that drive MainScreen through its ad flows, splash timing, back and exit
 * handling and the pro-version prompt. Ad loads are observed through the DebugLog lines that
 * record each ad unit id, and StubAdNetwork.fill decides whether requests fill. Timed behaviour is
 * advanced with idle, and preferences are seeded before a screen starts to set up intervals and
 * counters.
 */
package com.sky.forecast.weather.radar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.*;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;
import com.afollestad.materialdialogs.*;
import com.google.android.gms.ads.StubAdNetwork;
import com.sky.forecast.weather.radar.adapter.HomePagerAdapter;
import com.sky.forecast.weather.radar.datamodel.location.Address;
import com.sky.forecast.weather.radar.db.Preference;
import com.sky.forecast.weather.radar.forecast.AdHolder;
import com.sky.forecast.weather.radar.freeweather.R;
import com.sky.forecast.weather.radar.pieces.*;
import java.util.*;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.*;

/** Ads, the splash wait, back and exit, and the pro-version prompt, driven through MainScreen. */
public class AdsAndExitTest extends AppTestBase {
    private static Context s() {
        return org.robolectric.RuntimeEnvironment.getApplication();
    }

    private static SharedPreferences p() {
        return PreferenceManager.getDefaultSharedPreferences(s());
    }

    /**
     * Collects the ad unit ids logged for a prefix, in log order and space separated, taking the
     * third line of each matching message minus its first seven characters.
     */
    private static String ids(String prefix) {
        StringBuilder b = new StringBuilder();
        for (ShadowLog.LogItem i : ShadowLog.getLogsForTag("DebugLog"))
            if (i.msg.contains("adsId: " + prefix)) b.append(i.msg.split("\n")[2].substring(7)).append(' ');
        return b.toString().trim();
    }

    /**
     * The id sequence of one ad unit tried three times, e.g. chain("x") gives "x_retry_0 x_retry_1
     * x_retry_2".
     */
    private static String chain(String p) {
        return p + "_retry_0 " + p + "_retry_1 " + p + "_retry_2";
    }

    /**
     * Turns fill on and takes the activity through create and start only, so tests see it before
     * resume.
     */
    private MainScreen build() {
        StubAdNetwork.fill = true;
        controller = Robolectric.buildActivity(MainScreen.class, new Intent(Intent.ACTION_MAIN)).create().start();
        return controller.get();
    }

    private static int vis(MainScreen s, int id) {
        return s.findViewById(id).getVisibility();
    }

    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void openAppAdAwaitedUpTo7sThenStartGoesOn() {
        MainScreen s = build();
        // With ads filling, the splash progress is still showing at 6.9 s and gone by 7.1 s, so
        // the open-app wait ends near 7 s.
        idle(6900);
        assertEquals(View.VISIBLE, vis(s, R.id.progress_loading));
        idle(200);
        assertEquals(View.GONE, vis(s, R.id.progress_loading));
        // The open-app ad time is recorded once the wait ends.
        assertTrue(p().getLong("KEY_TIME_SHOW_ADS_OPA", 0) > 0);
    }

    @Test
    public void noFillTriesThreeIdsThenGivesUpAndSplashEndsEarly() {
        // Fill is not turned on here, and the activity goes through full setup with every ad
        // request unfilled.
        controller = Robolectric.buildActivity(MainScreen.class).setup();
        idle(300);
        MainScreen s = controller.get();
        assertEquals(View.GONE, vis(s, R.id.progress_loading));
        assertEquals(View.GONE, vis(s, R.id.rl_splash));
        // The main banner's first id has no retry suffix, unlike the chains of the other units
        // below.
        assertEquals("banner_main banner_main_retry_1 banner_main_retry_2", ids("banner_main"));
        for (String f : new String[]{"banner_dialog", "banner_page", "inter_gift", "inter_open_app"})
            assertEquals(chain(f), ids(f));
        // No gift ad was kept, so the gift icon stays hidden and its retry counter is 0.
        assertNull(AdHolder.giftInterstitial);
        assertEquals(0, s.giftRetryCount);
        assertEquals(View.GONE, vis(s, R.id.iv_gift_home));
    }

    @Test
    public void openAppAndGiftAdsKeepTheirIntervals() {
        long now = System.currentTimeMillis();
        // 590 s since the last open-app ad and 110 s since the last gift ad: neither interstitial
        // is requested.
        p().edit().putLong("KEY_TIME_SHOW_ADS_OPA", now - 590_000).putLong("KEY_TIME_SHOW_ADS_GIFT", now - 110_000).commit();
        start();
        assertEquals("", ids("inter_"));
        now = System.currentTimeMillis();
        // At 610 s and 130 s both are requested, each through its three-id chain, so the limits
        // lie between these pairs.
        p().edit().putLong("KEY_TIME_SHOW_ADS_OPA", now - 610_000).putLong("KEY_TIME_SHOW_ADS_GIFT", now - 130_000).commit();
        start();
        assertEquals(chain("inter_gift"), ids("inter_gift"));
        assertEquals(chain("inter_open_app"), ids("inter_open_app"));
    }

    @Test
    public void loadedBannerShowsOnPageAndPiece() {
        StubAdNetwork.fill = true;
        // Two saved places give the pager enough pages for items 1 to 3.
        Preference.saveAddressList(s(), new ArrayList<>(Arrays.asList(new Address("A", false), new Address("B", false))));
        MainScreen s = start();
        for (int i = 1; i < 4; i++) {
            s.getViewPager().setCurrentItem(i);
            View page = ((HomePagerAdapter) s.getViewPager().getAdapter()).getItem(i).getView();
            // The single shared banner moves into the ll_page_ads of whichever page is selected.
            assertSame(page.findViewById(R.id.ll_page_ads), AdHolder.bannerView.getParent());
        }
        s = build();
        s.primaryPiece = new PrimaryWeatherPiece();
        s.showFragment(s.primaryPiece, true);
        s.getSupportFragmentManager().executePendingTransactions();
        idle(100);
        // Showing a piece moves that same banner into the piece's root view.
        assertSame(s.primaryPiece.getView(), AdHolder.bannerView.getParent());
    }

    @Test
    public void giftShowsAdOrWifiSettingsOffline() {
        StubAdNetwork.fill = true;
        MainScreen s = start();
        View gift = s.findViewById(R.id.iv_gift_home);
        assertEquals(View.VISIBLE, gift.getVisibility());
        gift.performClick();
        // Tapping the gift while online hides it and records the gift ad time.
        assertEquals(View.GONE, gift.getVisibility());
        assertTrue(p().getLong("KEY_TIME_SHOW_ADS_GIFT", 0) > 0);
        // With the active network removed, the next tap opens Wi-Fi settings instead.
        shadowOf((ConnectivityManager) s.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        gift.performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(s).getNextStartedActivity().getAction());
    }

    @Test
    public void backPopsFragmentClosesDrawerThenExitAd() {
        MainScreen s = start();
        TextView title = s.findViewById(R.id.tvTitle);
        CharSequence text = title.getText();
        s.showFragment(new SecondaryWeatherPiece(), true);
        idle(100);
        title.setText("x");
        s.getViewPager().setVisibility(View.GONE);
        s.setNavigationIconDrawable(s.getResources().getDrawable(R.drawable.ic_back));
        // The first back pops the fragment and restores the title, pager and menu icon changed
        // above.
        s.onBackPressed();
        idle(100);
        assertNull(s.getSupportFragmentManager().findFragmentById(R.id.fragment_container));
        assertEquals(text, title.getText());
        assertEquals(View.VISIBLE, s.getViewPager().getVisibility());
        assertEquals(R.drawable.ic_menu, shadowOf(((Toolbar) s.findViewById(R.id.toolbar)).getNavigationIcon()).getCreatedFromResId());
        DrawerLayout d = NaviDrawFrag.drawerLayout;
        d.openDrawer(NaviDrawFrag.drawerView, false);
        s.onBackPressed();
        // computeScroll with idle steps the drawer's closing animation to its end.
        for (int i = 0; i < 50; i++) {
            d.computeScroll();
            idle(20);
        }
        assertFalse(d.isDrawerOpen(NaviDrawFrag.drawerView));
        // With exit ad data present, the exit dialog is not an AlertDialog, and dismissing it
        // finishes the screen.
        AdHolder.exitAdData = "ad";
        s.onBackPressed();
        assertFalse(dialog() instanceof AlertDialog);
        dialog().dismiss();
        idle(300);
        assertTrue(s.isFinishing());
    }

    @Test
    public void exitDialogBannerNeverShowAgainYes() {
        MainScreen s = start();
        // Without exit ad data, back shows an AlertDialog holding the dialog banner.
        s.onBackPressed();
        AlertDialog d = (AlertDialog) dialog();
        assertEquals(R.id.ll_ads_container_exit, ((View) AdHolder.dialogBannerView.getParent()).getId());
        // Ticking never-show-again writes EXIT_APP_SEL to the exit preferences file.
        d.findViewById(R.id.cb_never_show_again).performClick();
        assertTrue(s.getSharedPreferences("com.sky.forecast.weather.radar.EXIT_APP_PREF", 0).getBoolean("EXIT_APP_SEL", false));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(200);
        assertTrue(s.isFinishing());
        // On the next launch the saved choice makes back finish at once, with no dialog.
        s = start();
        s.onBackPressed();
        assertTrue(s.isFinishing());
    }

    @Test
    public void proPromptAt3JumpsTo5OkOpensStore() {
        // A stored count of 2 becomes 5 after start and the prompt shows; its positive button
        // opens the store link and disables further prompts.
        p().edit().putInt("GET_PRO_APP_VERSION", 2).commit();
        MainScreen s = start();
        assertEquals(5, p().getInt("GET_PRO_APP_VERSION", 0));
        ((MaterialDialog) dialog()).getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(shadowOf(s).getNextStartedActivity().getDataString().endsWith("proweather"));
        assertTrue(p().getBoolean("GET_PRO_APP_VERSION_DISABLE", false));
    }

    @Test
    public void proPromptAt10LaterStops() {
        // A stored count of 9 becomes 10, and the neutral button also sets the disable flag.
        p().edit().putInt("GET_PRO_APP_VERSION", 9).commit();
        start();
        assertEquals(10, p().getInt("GET_PRO_APP_VERSION", 0));
        ((MaterialDialog) dialog()).getActionButton(DialogAction.NEUTRAL).performClick();
        assertTrue(p().getBoolean("GET_PRO_APP_VERSION_DISABLE", false));
    }
}
