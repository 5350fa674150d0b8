/*
 * Runs the home screen: a splash phase that waits for an open-app interstitial, then a swipeable
 * pager of saved addresses with a navigation drawer, toolbar actions and exit handling. onCreate
 * registers five broadcast receivers, starts a location lookup when the network is up, builds the
 * views and starts the splash timer; finishInit runs when the splash ends or when its ad closes.
 * Address data is read from ApplicationModules into the shared addresses list, and
 * fixAdAddressPosition moves or appends an ad entry at its end before the pager adapter is rebuilt
 * or notified. A location comes either from the LocateSer service, whose broadcast reaches
 * addressReceiver, or from CurrentLocationLocator, whose answer reaches onRequestSuccess or
 * onRequestError. Each ad slot loads with up to two retries on fallback unit ids.
 */
package com.sky.forecast.weather.radar;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.VolleyError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.sky.forecast.weather.radar.adapter.HomePagerAdapter;
import com.sky.forecast.weather.radar.dailynoti.DailyNotiPreferences;
import com.sky.forecast.weather.radar.datamodel.LocationNetwork;
import com.sky.forecast.weather.radar.datamodel.location.Address;
import com.sky.forecast.weather.radar.datamodel.location.Geometry;
import com.sky.forecast.weather.radar.datamodel.location.Location;
import com.sky.forecast.weather.radar.db.ApplicationModules;
import com.sky.forecast.weather.radar.db.Preference;
import com.sky.forecast.weather.radar.db.PreferenceHelper;
import com.sky.forecast.weather.radar.forecast.AdHolder;
import com.sky.forecast.weather.radar.forecast.CirclePageIndicator;
import com.sky.forecast.weather.radar.forecast.LockStateListener;
import com.sky.forecast.weather.radar.forecast.SingleClickListener;
import com.sky.forecast.weather.radar.forecast.customview.PageChangeHandler;
import com.sky.forecast.weather.radar.freeweather.R;
import com.sky.forecast.weather.radar.internet.BaseApplication;
import com.sky.forecast.weather.radar.internet.CurrentLocationLocator;
import com.sky.forecast.weather.radar.internet.LocationRequestType;
import com.sky.forecast.weather.radar.myview.CustomViewPager;
import com.sky.forecast.weather.radar.pieces.NaviDrawFrag;
import com.sky.forecast.weather.radar.pieces.PrimaryWeatherPiece;
import com.sky.forecast.weather.radar.pieces.RefreshablePiece;
import com.sky.forecast.weather.radar.pieces.SecondaryWeatherPiece;
import com.sky.forecast.weather.radar.pieces.TertiaryWeatherPiece;
import com.sky.forecast.weather.radar.screens.BaseScreen;
import com.sky.forecast.weather.radar.screens.MyLocatScreen;
import com.sky.forecast.weather.radar.screens.radar.RadarScreen;
import com.sky.forecast.weather.radar.services.LocateSer;
import com.sky.forecast.weather.radar.services.LockActSer;
import com.sky.forecast.weather.radar.services.NotiSer;
import com.sky.forecast.weather.radar.utils.AdLoader;
import com.sky.forecast.weather.radar.utils.CountryTracker;
import com.sky.forecast.weather.radar.utils.DeviceHelper;
import com.sky.forecast.weather.radar.utils.LockScreenManager;
import com.sky.forecast.weather.radar.utils.RatingHelper;
import com.sky.forecast.weather.radar.utils.StatusBarHelper;
import com.sky.lib.ExitAdManager;
import com.utility.DebugLog;
import com.utility.RuntimePermissions;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MainScreen extends BaseScreen implements ActivityCompat.OnRequestPermissionsResultCallback, LockStateListener, NaviDrawFrag.DrawerItemListener {
    /**
     * Static reference to the running screen, assigned near the end of onCreate; getInstance
     * returns it and, when none is stored yet, constructs one and stores it.
     */
    public static MainScreen instance;
    /**
     * Assigned in initViews; lockReceiver and refreshBackgroundState check it for null before use.
     */
    public static NaviDrawFrag navigationDrawer;
    /**
     * Set true at the end of onCreate and false in onStop.
     */
    public static boolean visible = false;
    /**
     * Minimum splash time in milliseconds. startSplashTimer adds 5000 for non-pro builds and hides
     * the splash view once this much time has passed, while still waiting for the ad.
     */
    private static int splashDelay = 2000;
    public PrimaryWeatherPiece primaryPiece;
    public SecondaryWeatherPiece secondaryPiece;
    public TertiaryWeatherPiece tertiaryPiece;
    FrameLayout progressLayout;
    Handler marqueeHandler;
    private CustomViewPager viewPager;
    private HomePagerAdapter pagerAdapter;
    private ProgressDialog progressDialog;
    private AlertDialog exitDialog;
    private PageChangeHandler pageChangeHandler;
    private Toolbar toolbar;
    private ImageView locationIcon;
    private CirclePageIndicator pageIndicator;
    private LinearLayout titleLayout, locationLayout, lockLayout;
    private TextView titleTextView;
    private ImageView homeImage;
    private RelativeLayout optionLayout;
    /**
     * Snapshot of the KEY_CURRENT_LOCATION preference, taken in loadAddresses.
     */
    private boolean currentLocationEnabled;
    /**
     * Last title given to setTitleText; handleBackPress and toggleDrawer restore it when the
     * fragment back stack empties.
     */
    private String currentTitle;
    /**
     * Last background resource recorded by setBackgroundRes or setBackgroundImage; 0 until one is
     * set, in which case setSearchBackground falls back to bg1.
     */
    private int backgroundResId;
    private ImageView giftImage;
    private ImageView lockImage;
    private TextView lockTextView;
    private LockStateListener lockListener;
    /**
     * Shared address list that is handed to the pager adapter and PageChangeHandler in setupPager.
     * Every load path refills it with clear and addAll and then calls fixAdAddressPosition, so the
     * ad entry ends up last.
     */
    private ArrayList<Address> addresses = new ArrayList<>();
    private boolean networkAvailable;
    /**
     * Read again from KEY_LOCK_SCREEN on each lock layout click.
     */
    private boolean lockEnabled = false;
    /**
     * Copy of KEY_FIRT_SETTINGS read in onCreate. While it is true and GPS is off, the GPS
     * settings dialog is shown once, and both this field and the preference are then set to false.
     */
    private boolean firstSettingsPending = false;
    /**
     * Set by the location icon click. While true, a successful lookup jumps the pager to page 1
     * and clears it, and cancelling the GPS dialog falls back to the IP lookup rather than the
     * location service.
     */
    private boolean pendingLocationRequest = false;
    private int refreshCounter = 0;
    private ConnectivityManager connectivityManager;
    private AlertDialog noNetworkDialog;
    /**
     * Runs exitRunnable; exitRunnable sets this field to null once it finishes the activity.
     */
    private Handler handler = new Handler();
    private CurrentLocationLocator currentLocationLocator;
    private ImageView autoChangeBgButton;
    private boolean hasWidgetExtra;
    private String widgetLocationName;
    private PreferenceHelper preferenceHelper = new PreferenceHelper();
    private MaterialDialog overlayPermissionDialog;
    /**
     * Posted by startMarquee three seconds after a title change. It switches the title from end
     * ellipsis to a marquee, where a repeat limit of -1 makes it scroll without end, and makes it
     * focusable so the marquee can run.
     */
    Runnable marqueeRunnable = new Runnable() {
        @Override
        public void run() {
            titleTextView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            titleTextView.setMarqueeRepeatLimit(-1);
            titleTextView.setSingleLine(true);
            titleTextView.setFocusable(true);
        }
    };
    /**
     * Polls every 100 ms after ExitAdManager has shown an exit ad. Once the ad reports closed it
     * resets the closed flag, so a later exit ad is not taken as closed at once, and then stops
     * polling and finishes.
     */
    private Runnable exitRunnable = new Runnable() {
        @Override
        public void run() {
            if (ExitAdManager.isAdClosed()) {
                ExitAdManager.setAdClosed(false);
                handler.removeCallbacks(exitRunnable);
                exitRunnable = null;
                handler = null;
                finish();
            } else {
                handler.postDelayed(this, 100L);
            }
        }
    };
    /**
     * Handles the broadcast registered in onCreate under the
     * "com.droidteam.weather.location.service" action. It reloads the list from
     * ApplicationModules, then creates the pager on first use or otherwise notifies the existing
     * adapter.
     */
    private BroadcastReceiver addressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            dismissProgress();
            List<Address> addressList = ApplicationModules.getAddressList(c);
            addresses.clear();
            addresses.addAll(addressList);
            fixAdAddressPosition(addresses);
            if (pagerAdapter == null) {
                setupPager();
            } else {
                pagerAdapter.notifyDataSetChanged();
            }
            // Jumps to the first address when the location button started the request, and
            // clears the flag as onRequestSuccess does, so later broadcasts leave the page alone.
            if (viewPager != null && addresses.size() >= 2 && pendingLocationRequest) {
                pendingLocationRequest = false;
                viewPager.setCurrentItem(1);
            }
            // Page 1 holds the first address, because selectAddressByName maps list index i to
            // page i + 1, so its content is reloaded whenever it is the visible page, whether or
            // not the jump above ran.
            if (viewPager.getCurrentItem() == 1) {
                pagerAdapter.reloadPage(1);
            }
        }
    };
    /**
     * Only records the change; onRestoreInstanceState reads the flag to restart the screen in a
     * fresh task.
     */
    private BroadcastReceiver localeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            localeChanged = true;
        }
    };
    /**
     * Written by localeReceiver and read in onRestoreInstanceState.
     */
    public volatile boolean localeChanged = false;
    /**
     * Cleared first in onDestroy; onRequestSuccess and onRequestError ignore IP lookup results
     * once it is false.
     */
    public volatile boolean activityAlive = true;
    /**
     * Set when connectivity changes while the app is not visible; onResume then calls
     * refreshLocation, which clears it once the network is up.
     */
    boolean needsLocationRetry = false;
    /**
     * On a connectivity change with the app in the foreground, it either requests the current
     * location or rebuilds the pager from the stored list; without a connection it closes the
     * progress dialog and shows a toast.
     */
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // CONNECTIVITY_ACTION is a sticky broadcast, so registering in onCreate delivers the
            // last value at once; skipping that delivery keeps registration alone from starting a
            // location request.
            if (isInitialStickyBroadcast()) {
                return;
            }
            // A failure while checking the network counts as disconnected.
            boolean isConnected = false;
            try {
                isConnected = DeviceHelper.isNetworkConnected(MainScreen.this);
            } catch (Exception e) {
            }

            try {
                if (!BaseApplication.isActivityVisible()) {
                    needsLocationRetry = true; // Background, schedule later
                    return;
                }
                if (isConnected) {
                    needsLocationRetry = false;
                    if (noNetworkDialog != null && noNetworkDialog.isShowing()) {
                        noNetworkDialog.dismiss();
                    }
                    // With no stored current address and the current-location option on, an IP
                    // lookup is started; otherwise the stored list is copied and passed to
                    // updateAddresses, which rebuilds the pager.
                    boolean isCurrentLocationEnabled = preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", MainScreen.this);
                    Address currentAddress = ApplicationModules.getCurrentAddress(getContext());
                    if (currentAddress == null && isCurrentLocationEnabled) {
                        requestCurrentLocation(true);
                    } else {
                        List<Address> addressList = ApplicationModules.getAddressList(getContext());
                        updateAddresses(new ArrayList<>(addressList));
                    }
                } else {
                    dismissProgress();
                    Toast.makeText(getContext(), getContext().getString(R.string.network_not_found), Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
            }
        }
    };
    /**
     * Syncs the lock icon with the KEY_LOCK_SCREEN preference when the unlock broadcast arrives,
     * then refreshes the drawer so it shows the same state.
     */
    private BroadcastReceiver lockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (preferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", context)) {
                lockImage.setImageResource(R.drawable.ic_lock_home);
            } else {
                lockImage.setImageResource(R.drawable.ic_unlock_home);
            }
            if (navigationDrawer != null) {
                navigationDrawer.onResume();
            }
        }
    };
    /*The receiver receives time change every minute*/
    public BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // ACTION_TIME_TICK arrives once a minute on the main thread, and each tick is
            // forwarded to the listener held in AdHolder.
            AdHolder.timeTickListener.onTimeTick();
        }
    };
    /**
     * AD
     **/
    private int bannerRetryCount = 0;
    /**
     * All retry counters here follow one scheme: a failed load increments the counter and reloads
     * with the retry_1 id and then the retry_2 id; a failure with the counter already at 2 resets
     * it to 0 and stops; a success resets it to 0. That allows at most three attempts per cycle.
     */
    private int pageBannerRetryCount = 0;
    private int dialogBannerRetryCount = 0;
    private int adCounter = 0;
    private int openAppRetryCount = 0;
    int giftRetryCount;
    private int pagerRetryCount = 0;
    /**
     * 0 means it has not been set; onResume stores the first resume time and compares later
     * resumes against it to decide on a weather refresh.
     */
    private long lastResumeTime = 0L;
    /**
     * OBJECT
     **/
    private InterstitialAd interstitialAd, openAppAd;
    /**
     * SPLASH
     **/
    private CountDownTimer splashTimer;
    private View splashView;
    private int interstitialShowCount = 0; // counts back presses that found the interstitial loaded
    /**
     * Set when the open-app ad is shown on a back press; onAdOpened then clears it and opens the
     * exit dialog behind the ad.
     */
    private volatile boolean exitDialogAfterAd = false;
    /**
     * Set when the open-app ad is shown at the end of the splash; onAdClosed then clears it, hides
     * the progress layout and runs finishInit.
     */
    private volatile boolean finishAfterAd = false;
    /**
     * Checked by finishInit: when it is true and GPS is off, the GPS settings dialog is shown once
     * and both this field and KEY_FIRT_SETTINGS are cleared.
     */
    private boolean firstSettingsPendingCheck = false;
    /**
     * When true, the open-app ad is not shown after the splash
     */
    public volatile boolean adsDisabled = false;
    /**
     * Once set, showExitAdOrDialog no longer uses the open-app ad on exit and goes straight to the
     * exit dialog.
     */
    private volatile boolean interstitialShown = false; // Track if interstitial ad shown


    /**
     * Returns the screen stored by onCreate.
     */
    public static MainScreen getInstance() {
        if (instance == null) {
            instance = new MainScreen();
        }
        return instance;
    }

    /**
     * Must be set before the lock layout is clicked or a 1102 result arrives, since both paths
     * call the listener without a null check.
     */
    public void setLockListener(LockStateListener listener) {
        lockListener = listener;
    }

    /**
     * Ads load only when they are enabled in AppConfig and a network connection exists at that
     * moment.
     */
    private void startLoadingAds() {
        if (AppConfig.adsEnabled && UtilsLib.isNetworkConnect(getContext())) {
            loadAllAds();
        }
    }

    /**
     * Starts four independent loads, each with its retry-0 unit id; each load then retries on its
     * own counter.
     */
    private void loadAllAds() {
        loadBannerAd(getString(R.string.banner_id_main));
        loadDialogBannerAd(getString(R.string.banner_medium_ad_dialog_retry_0));
        loadPageBannerAd(getString(R.string.banner_medium_ad_page_retry_0));
        loadGiftAd(getString(R.string.inter_gift_retry0));
    }

    /**
     * Creates the main banner into AdHolder.bannerView. A successful load makes it visible and
     * calls refreshAds so that pages and pieces can place it.
     */
    private void loadBannerAd(String adsId) {
        if (AppConfig.adsEnabled) {
            AdHolder.bannerView = AdLoader.createBanner(getContext(), adsId, new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    bannerRetryCount = 0;
                    if (AdHolder.bannerView != null) {
                        AdHolder.bannerView.setVisibility(View.VISIBLE);
                    }
                    refreshAds();
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    if (AdHolder.bannerView != null) {
                        AdHolder.bannerView.setVisibility(View.GONE);
                    }
                    DebugLog.loge("\n---\nadsId: " + adsId + "\ntryToReloadBannerAds: " + bannerRetryCount + "\n---");
                    // Trace: the first failure moves the counter from 0 to 1 and retries with the
                    // retry_1 id; the second moves it from 1 to 2 and uses retry_2; a third
                    // failure finds 2, which is not below 2, so the counter goes back to 0 and
                    // loading stops.
                    if (bannerRetryCount < 2) {
                        // Detaches the failed view from any layout before the reload replaces
                        // AdHolder.bannerView, so the old view does not stay on screen.
                        if (AdHolder.bannerView != null
                                && AdHolder.bannerView.getParent() != null) {
                            ((ViewGroup) AdHolder.bannerView.getParent()).removeView(AdHolder.bannerView);
                        }
                        bannerRetryCount++;
                        if (bannerRetryCount == 1) {
                            loadBannerAd(getString(R.string.banner_id_main_retry_1));
                        } else if (bannerRetryCount == 2) {
                            loadBannerAd(getString(R.string.banner_id_main_retry_2));
                        }
                    } else {
                        bannerRetryCount = 0;
                    }
                }

            });
        }
    }

    /**
     * Loads the medium banner that showExitDialog places in the exit dialog, using the same
     * three-attempt retry scheme as the main banner.
     */
    private void loadDialogBannerAd(String adsId) {
        if (AppConfig.adsEnabled && UtilsLib.isNetworkConnect(getContext())) {
            AdHolder.dialogBannerView = AdLoader.createMediumBanner(getContext(), adsId, new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    dialogBannerRetryCount = 0;
                    if (AdHolder.dialogBannerView != null) {
                        AdHolder.dialogBannerView.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    if (AdHolder.dialogBannerView != null) {
                        AdHolder.dialogBannerView.setVisibility(View.GONE);
                    }
                    DebugLog.loge("\n---\nadsId: " + adsId + "\ntryToReloadBannerDialogQuitApp: " + dialogBannerRetryCount + "\n---");
                    if (dialogBannerRetryCount < 2) {
                        if (AdHolder.dialogBannerView != null
                                && AdHolder.dialogBannerView.getParent() != null) {
                            ((ViewGroup) AdHolder.dialogBannerView.getParent()).removeView(AdHolder.dialogBannerView);
                        }
                        dialogBannerRetryCount++;
                        if (dialogBannerRetryCount == 1) {
                            loadDialogBannerAd(getString(R.string.banner_medium_ad_dialog_retry_1));
                        } else if (dialogBannerRetryCount == 2) {
                            loadDialogBannerAd(getString(R.string.banner_medium_ad_dialog_retry_2));
                        }
                    } else {
                        dialogBannerRetryCount = 0;
                    }
                }
            });
        }
    }

    /**
     * Loads the medium banner kept in AdHolder.pageBannerView, with the same retry scheme; unlike
     * the main banner, a successful load does not call refreshAds.
     */
    private void loadPageBannerAd(String adsId) {
        if (AppConfig.adsEnabled && UtilsLib.isNetworkConnect(getContext())) {
            AdHolder.pageBannerView = AdLoader.createMediumBanner(getContext(), adsId, new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    pageBannerRetryCount = 0;
                    if (AdHolder.pageBannerView != null) {
                        AdHolder.pageBannerView.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    if (AdHolder.pageBannerView != null) {
                        AdHolder.pageBannerView.setVisibility(View.GONE);
                    }
                    DebugLog.loge("\n---\nadsId: " + adsId + "\ntryToReloadBannerAdsPage: " + pageBannerRetryCount + "\n---");
                    if (pageBannerRetryCount < 2) {
                        if (AdHolder.pageBannerView != null
                                && AdHolder.pageBannerView.getParent() != null) {
                            ((ViewGroup) AdHolder.pageBannerView.getParent()).removeView(AdHolder.pageBannerView);
                        }
                        pageBannerRetryCount++;
                        if (pageBannerRetryCount == 1) {
                            loadPageBannerAd(getString(R.string.banner_medium_ad_page_retry_1));
                        } else if (pageBannerRetryCount == 2) {
                            loadPageBannerAd(getString(R.string.banner_medium_ad_page_retry_2));
                        }
                    } else {
                        pageBannerRetryCount = 0;
                    }
                }
            });
        }
    }

    /**
     * The gift icon stays hidden until an interstitial has loaded. Nothing is requested while
     * canShowAdsGift reports that the cooldown, measured from the time onAdOpened saves, has not
     * passed.
     */
    private void loadGiftAd(String adsId) {
        giftImage.setVisibility(View.GONE);
        if (AppConfig.adsEnabled && UtilsLib.isNetworkConnect(getContext())) {
            if (!PreferenceHelper.canShowAdsGift(getContext())) {
                DebugLog.loge("RETURN when previous show Gift less than 2 minutes");
                return;
            }
            AdHolder.giftInterstitial = AdLoader.createInterstitial(getContext(), adsId, new AdListener() {

                @Override
                public void onAdLoaded() {
                    giftImage.setVisibility(View.VISIBLE);
                    super.onAdLoaded();
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    DebugLog.loge("\n---\nadsId: " + adsId + "\ntryToReloadInterstitialGift: " + giftRetryCount + "\n---");
                    if (giftRetryCount < 2) {
                        giftRetryCount++;
                        if (giftRetryCount == 1) {
                            loadGiftAd(getString(R.string.inter_gift_retry1));
                        } else if (giftRetryCount == 2) {
                            loadGiftAd(getString(R.string.inter_gift_retry2));
                        }
                    } else {
                        // After the third failure the holder is cleared, so showGiftAd finds null
                        // and shows nothing.
                        AdHolder.giftInterstitial = null;
                        giftRetryCount = 0;
                        giftImage.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                    // The show time is recorded here for canShowAdsGift.
                    PreferenceHelper.saveTimeShowAdsGift(getContext(), System.currentTimeMillis());
                }

                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                }
            });
        }
    }

    /**
     * Shows the gift interstitial only when it has already loaded, and hides the icon as soon as
     * it is shown.
     */
    public void showGiftAd() {
        if (AppConfig.adsEnabled && UtilsLib.isNetworkConnect(getContext()) && AdHolder.giftInterstitial != null && AdHolder.giftInterstitial.isLoaded()) {
            AdHolder.giftInterstitial.show();
            giftImage.setVisibility(View.GONE);
        }
    }

    /**
     * Loads the interstitial that the splash timer and the exit path share. Nothing is requested
     * while canShowAdsOPA reports that the cooldown, measured from the time onAdOpened saves, has
     * not passed; in that case openAppAd keeps its previous value.
     */
    private void loadOpenAppAd(final String adsId) {
        if (AppConfig.adsEnabled && UtilsLib.isNetworkConnect(getContext())) {
            if (!PreferenceHelper.canShowAdsOPA(getContext())) {
                DebugLog.loge("RETURN when previous show OPA less than 10 minutes");
                return;
            }
            openAppAd = AdLoader.createInterstitial(getContext(), adsId, new AdListener() {

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    DebugLog.loge("\n---\nadsId: " + adsId + "\ntryToReloadInterstitialOPA: " + openAppRetryCount + "\n---");
                    if (openAppRetryCount < 2) {
                        openAppRetryCount++;
                        if (openAppRetryCount == 1) {
                            loadOpenAppAd(getString(R.string.interstitial_open_app_retry_1));
                        } else if (openAppRetryCount == 2) {
                            loadOpenAppAd(getString(R.string.interstitial_open_app_retry_2));
                        }
                    } else {
                        // After three failures openAppAd becomes null, which lets the splash timer
                        // stop waiting on its next tick.
                        openAppAd = null;
                        openAppRetryCount = 0;
                    }
                }

                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                    PreferenceHelper.saveTimeShowAdsOPA(getContext(), System.currentTimeMillis());
                    // On the exit path the dialog is opened as soon as the ad opens, so it is
                    // waiting once the ad closes.
                    if (exitDialogAfterAd) {
                        exitDialogAfterAd = false;
                        showExitDialog();
                    }
                }

                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    // On the splash path the rest of start-up is held back until the ad closes.
                    if (finishAfterAd) {
                        finishAfterAd = false;
                        progressLayout.setVisibility(View.GONE);
                        finishInit();
                    }
                }
            });
        }
    }

    /**
     * Asks the current pager page and each of the three pieces that exist to refresh their ad
     * slots; pieces that are null are skipped.
     */
    private void refreshAds() {
        if (pagerAdapter != null && viewPager != null) {
            pagerAdapter.refreshAds(viewPager.getCurrentItem());
        }
        if (secondaryPiece != null) {
            secondaryPiece.refreshAds();
        }
        if (primaryPiece != null) {
            primaryPiece.refreshAds();
        }
        if (tertiaryPiece != null) {
            tertiaryPiece.refreshAds();
        }
    }

    /**
     * Either shows the loaded open-app ad and leaves finishInit to onAdClosed, or runs finishInit
     * straight away; the splash view is hidden in both cases.
     */
    private void showOpenAppAdOrStart() {
        if (!adsDisabled && openAppAd != null && openAppAd.isLoaded()) {
            finishAfterAd = true;
            openAppAd.show();
        } else {
            finishInit();
            progressLayout.setVisibility(View.GONE);
        }
        splashView.setVisibility(View.GONE);
    }

    /**
     * Runs a countdown of splashDelay plus 5000 ms for non-pro builds, so 2000 ms for pro and 7000
     * ms otherwise, and checks the open-app ad every 100 ms.
     */
    private void startSplashTimer() {
        splashView.setVisibility(View.VISIBLE);
        progressLayout.setVisibility(View.VISIBLE);

        final long duration = splashDelay + (AppConfig.isProVersion ? 0 : 5000);
        splashTimer = new CountDownTimer(duration, 100) {
            @Override
            public void onTick(long millisUntilFinished) {
                // The countdown ends early when there is no ad to wait for, or when the ad is
                // loaded and the app is visible. Trace for a non-pro build: if the ad loads at
                // 3100 ms, the next tick cancels the timer and shows it; if the ad never loads,
                // the splash view hides at 2000 ms and onFinish at 7000 ms starts the app without
                // an ad.
                if (openAppAd == null
                        || (openAppAd.isLoaded() && BaseApplication.isActivityVisible())) {
                    splashTimer.cancel();
                    showOpenAppAdOrStart();
                } else if (duration - millisUntilFinished >= splashDelay) {
                    splashView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFinish() {
                // Reached only when the ad was still not ready; showOpenAppAdOrStart then checks
                // the ad again.
                showOpenAppAdOrStart();
            }
        };
        splashTimer.start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null instead of the saved state means the framework restores no saved fragment
        // state.
        super.onCreate(null);

        setContentView(R.layout.home_screen);
        // The lock preference is reset to off on every launch, so applyLockScreenState further
        // down finds it off and stops the lock service.
        preferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", false, getContext());
        splashView = findViewById(R.id.rl_splash);
        splashView.setVisibility(View.VISIBLE);
        progressLayout = findViewById(R.id.progress_loading);

        networkAvailable = DeviceHelper.isNetworkConnected(this);
        try {
            // From Lollipop on, the window draws a transparent status bar over the content, and
            // the main view is padded by the status bar height so that its content starts below
            // it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.setStatusBarColor(Color.TRANSPARENT);
                LinearLayout mainView = findViewById(R.id.main_view);
                int statusHeight = StatusBarHelper.getStatusBarHeight(this);
                mainView.setPadding(0, statusHeight, 0, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        UtilsLib.preventCrashError(this);
        currentLocationLocator = new CurrentLocationLocator(this);
        firstSettingsPending = preferenceHelper.getBooleanSPR("KEY_FIRT_SETTINGS", this);
        // The five receivers registered here are unregistered in onDestroy; adding or removing one
        // means changing both places.
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        registerReceiver(localeReceiver, new IntentFilter(Intent.ACTION_LOCALE_CHANGED));
        registerReceiver(addressReceiver, new IntentFilter("com.droidteam.weather.location.service"));
        registerReceiver(lockReceiver, new IntentFilter("com.sky.forecast.weather.radar.unlock"));
        registerReceiver(timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
        // With a network: if location permission is held, either the one-time GPS settings dialog
        // is shown (GPS off on first settings) or the location service is started; without
        // permission it is requested, and the answer arrives in onRequestPermissionsResult.
        if (networkAvailable) {
            if (RuntimePermissions.checkAccessLocationPermission(getContext())) {
                if (!isGpsEnabled() && firstSettingsPending) {
                    firstSettingsPending = false;
                    preferenceHelper.saveBooleanSPR("KEY_FIRT_SETTINGS", false, getContext());
                    showGpsSettingsDialog();
                } else {
                    startLocating();
                }
            } else {
                RuntimePermissions.requestLocationPermission(getContext());
            }
        }
        applyLockScreenState();
        instance = this;
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        // initViews has to run before the splash and ad steps, because they use the views it looks
        // up.
        initViews();
        loadOpenAppAdRetry();
        startSplashTimer();
        scheduleClearOldWeatherData();
        // A zero delay still defers ad loading to a later pass of the main loop, after onCreate
        // has returned; loadGiftAd uses giftImage, which initViews has set by then.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (networkAvailable) {
                    startLoadingAds();
                }
            }
        }, 0);

        visible = true;
    }

    /**
     * Starts the open-app ad chain with its retry-0 unit id.
     */
    private void loadOpenAppAdRetry() {
        loadOpenAppAd(getString(R.string.interstitial_open_app_retry_0));
    }

    /**
     * Counts the times finishInit runs and prompts on the 3rd, then on every multiple of five.
     * Trace: counts 1 and 2 do nothing; count 3 prompts and stores 5; the next runs give 6, 7, 8
     * and 9, with no prompt; 10 prompts, then 15, 20 and so on. Once GET_PRO_APP_VERSION_DISABLE
     * is set, nothing is counted or shown.
     */
    private void scheduleProVersionPrompt() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Show the pro version prompt at certain launch counts
                if (!SharedPreference.getBoolean(getContext(), "GET_PRO_APP_VERSION_DISABLE", false)) {
                    int counter = SharedPreference.getInt(getContext(), "GET_PRO_APP_VERSION", 0);
                    int newCounter = counter + 1;
                    SharedPreference.setInt(getContext(), "GET_PRO_APP_VERSION", newCounter);
                    if (newCounter > 0 && (newCounter == 3 || newCounter % 5 == 0)) {

                        if (newCounter == 3) {
                            SharedPreference.setInt(getContext(), "GET_PRO_APP_VERSION", 5);
                        }
                        showProVersionPrompt();
                    }
                }
            }
        }, 500);
    }

    public void showProVersionPrompt() {
        try {
            // The negative "no thanks" button has no callback here, so choosing it leaves counting
            // on and the prompt returns at the next multiple of five.
            new MaterialDialog.Builder(this)
                    .content(R.string.lbl_get_pro_version_title)
                    .neutralText(getString(R.string.lbl_later))
                    .positiveText(getString(R.string.lbl_ok)).onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction action) {
                            // Each callback sets GET_PRO_APP_VERSION_DISABLE, which stops
                            // scheduleProVersionPrompt from counting or prompting again. This one
                            // also opens the pro version.
                            SharedPreference.setBoolean(getContext(), "GET_PRO_APP_VERSION_DISABLE", true);
                            RatingHelper.openProVersion(getContext());

                        }
                    }).negativeText(getString(R.string.lbl_no_thanks))
                    .onNeutral(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction action) {
                            SharedPreference.setBoolean(getContext(), "GET_PRO_APP_VERSION_DISABLE", true);
                        }
                    })
                    .build().show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the LocateSer service whether or not the low-accuracy dialog appears; that dialog
     * only asks for a better location mode. Always returns true.
     */
    public boolean startLocating() {
        if (!isLocationEnabled() && isGpsEnabled()) {
            showGpsLowAccuracyDialog();
        }

        Intent serviceIntent = new Intent(this, LocateSer.class);
        LocateSer.start(this, serviceIntent);
        return true;
    }

    /**
     * Posting defers clearing old hourly weather data until onCreate has returned.
     */
    private void scheduleClearOldWeatherData() {
        new Handler().postDelayed(() -> clearOldWeatherData(), 0);
    }

    private void clearOldWeatherData() {
        ApplicationModules.getInstance().clearOldDataOfHourlyWeather(getContext());
    }

    /**
     * From KitKat on, only the high-accuracy mode counts as enabled; if the setting cannot be
     * read, the mode stays 0, which is the off mode, and the result is false. Before KitKat, any
     * non-empty list of allowed providers counts as enabled.
     */
    public boolean isLocationEnabled() {
        boolean isLocationEnable = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int locationMode = 0;
            try {
                locationMode = Settings.Secure.getInt(getContext().getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }

            isLocationEnable = locationMode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY;
        } else {
            String locationProviders = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            isLocationEnable = !TextUtils.isEmpty(locationProviders);
        }
        return isLocationEnable;
    }

    /**
     * The dialog cannot be dismissed by tapping outside it. Cancel drops the pending location
     * request and closes the progress dialog; Settings opens location settings with request code
     * 116, and onActivityResult then starts the service if GPS is on and an IP lookup otherwise.
     */
    private void showGpsLowAccuracyDialog() {
        try {
            new MaterialDialog.Builder(getContext())
                    .content(R.string.lbl_alert_gps_low_accuracy_mode)
                    .cancelable(false)
                    .negativeText(R.string.button_cancel)
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction action) {
                            pendingLocationRequest = false;
                            dismissProgress();
                        }
                    })
                    .positiveText(R.string.settings)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction action) {
                            Intent settingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivityForResult(settingsIntent, 116);
                        }
                    })
                    .build().show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Refreshes location and weather only when BaseApplication reports the app as not visible,
     * which is checked before activityResumed is called below.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Initialize tracking if not done yet
        if (lastResumeTime == 0L) {
            lastResumeTime = System.currentTimeMillis();
        }

        if (!BaseApplication.isActivityVisible()) { // Only if actually backgrounded
            // Handle pending network/location retry
            if (needsLocationRetry) {
                refreshLocation();
            }

            // Time-based weather refresh (only if app was really backgrounded)
            long elapsed = System.currentTimeMillis() - lastResumeTime;
            // Trace: the first resume stores T; returning at T + 90 s gives 90000 ms, which is
            // over one minute, so the current page's weather is refreshed and T is reset.
            // Returning at T + 30 s refreshes nothing and keeps T.
            if (elapsed > DateUtils.MINUTE_IN_MILLIS && pagerAdapter != null) {
                lastResumeTime = System.currentTimeMillis();
                pagerAdapter.refreshWeather(viewPager.getCurrentItem());
            }
        }

        BaseApplication.activityResumed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with activityResumed in onResume; together they drive the visibility checks in
        // the receivers and the splash timer.
        BaseApplication.activityPaused();
    }

    @Override
    protected void onStop() {
        DeviceHelper.setKeyboardVisible(this, false);
        visible = false;
        super.onStop();
    }

    /**
     * activityAlive is cleared before the receivers go, so IP lookup results that arrive later are
     * dropped.
     */
    @Override
    protected void onDestroy() {
        activityAlive = false;
        unregisterReceiver(addressReceiver);
        unregisterReceiver(localeReceiver);
        unregisterReceiver(connectivityReceiver);
        unregisterReceiver(lockReceiver);
        unregisterReceiver(timeTickReceiver);
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
            startNotificationService();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * When the ongoing-notification option is on, a repeating alarm fires NotiSer every half hour
     * starting now, and the service is also started at once. FLAG_CANCEL_CURRENT cancels the
     * previous PendingIntent, so each onStart schedules the alarm anew.
     */
    public void startNotificationService() {
        if (preferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", this)) {
            Intent intent = new Intent(this, NotiSer.class);
            AlarmManager manager = (AlarmManager) getSystemService(ALARM_SERVICE);
            PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

            manager.setRepeating(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis(), AlarmManager.INTERVAL_HALF_HOUR, pendingIntent);
            startService(new Intent(this, NotiSer.class));
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // After a locale change, the screen restarts itself as the root of a new task and finishes
        // this instance; super is not called.
        if (localeChanged) {
            Intent intent = new Intent(this, MainScreen.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Checks only the GPS provider; network-based location is not considered.
     */
    public boolean isGpsEnabled() {
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        boolean isEnable = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        DebugLog.loge("Location enable:  " + isEnable);
        return isEnable;
    }

    /**
     * The dialog cannot be dismissed without a choice. Settings opens location settings with
     * request code 116; Cancel falls back to the IP lookup when the location icon started the
     * request, and to the location service otherwise.
     */
    private void showGpsSettingsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.title_gps_settings);
        builder.setMessage(R.string.msg_gps_settings);
        builder.setPositiveButton(R.string.button_settings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivityForResult(intent, 116);
            }
        });
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // GPS settings declined: fall back to IP location or the location service
                if (pendingLocationRequest) {
                    requestCurrentLocation(true);
                } else {
                    Intent locationIntent = new Intent(MainScreen.this, LocateSer.class);
                    LocateSer.start(MainScreen.this, locationIntent);
                }
                dialog.dismiss();
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Code 1010 only shows a toast on denial. Code 1004 starts location work on a grant, through
     * the GPS dialog or the service; on denial it falls back to the IP lookup.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1010:
                if (!(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    UtilsLib.showToast(this, getString(R.string.lbl_alert_phone_state_permission_denied));
                }
                break;
            case 1004:
                boolean isPermissionGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (isPermissionGranted) {
                    if (!isGpsEnabled()) {
                        showGpsSettingsDialog();
                        preferenceHelper.saveBooleanSPR("KEY_FIRT_SETTINGS", false, getContext());
                    } else {
                        startLocating();
                    }
                } else {
                    // Location permission denied, try IP location
                    pendingLocationRequest = false;
                    requestCurrentLocation(true);
                }
                break;
        }
    }

    /**
     * Opens Wi-Fi settings only when there is no active connected network, and returns true in
     * that case; onActivityResult's 115 branch re-checks the connection on return.
     */
    public boolean openWifiSettings() {
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo == null || !networkInfo.isConnected()) {
            Intent wifiIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
            startActivityForResult(wifiIntent, 115);
            return true;
        }
        return false;
    }

    /**
     * Starts or stops the lock service to match the KEY_LOCK_SCREEN preference.
     */
    private void applyLockScreenState() {
        if (preferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", this)) {
            enableLockService();
        } else {
            disableLockService();
        }
    }

    /**
     * The LockScreenManager is started only when it reports that it is not already running, so
     * repeated calls do not start it twice.
     */
    private void enableLockService() {
        startService(new Intent(this, LockActSer.class));
        if (!LockScreenManager.getInstance().isServiceRunning(getContext())) {
            LockScreenManager.getInstance().start(getContext());
        }
    }

    private void disableLockService() {
        stopService(new Intent(this, LockActSer.class));
    }


    public ViewPager getViewPager() {
        return viewPager;
    }

    /**
     * Any earlier dialog is closed first, so the field always refers to the only open one. The
     * dialog cannot be cancelled, so it stays until dismissProgress runs from a result or error
     * path.
     */
    private void showProgress(String message) {
        try {
            dismissProgress();
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(message);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Besides refilling the list, it starts an IP lookup when the current-location option is on
     * and the stored current address is missing or has no geometry; with no network it shows the
     * network dialog.
     */
    private void loadAddresses() {
        List<Address> addressList = ApplicationModules.getAddressList(getContext());
        addresses.clear();
        addresses.addAll(addressList);
        fixAdAddressPosition(addresses);
        currentLocationEnabled = preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this);
        if (networkAvailable && currentLocationEnabled) {
            Address currentAddress = ApplicationModules.getCurrentAddress(getContext());
            if (currentAddress == null || currentAddress.getGeometry() == null) {
                requestCurrentLocation(true);
            }
        } else if (!networkAvailable) {
            showNetworkDialog();
        }
    }

    /**
     * Requests the current location by IP when the network is available
     * and no request is running
     */
    private void requestCurrentLocation(boolean showProgress) {
        // A second call while a lookup is running returns here, so no second progress dialog is
        // opened. Without a network the call does nothing and shows no progress.
        if (currentLocationLocator.isRequesting()) {
            return;
        }
        if (DeviceHelper.isNetworkConnected(this)) {
            DebugLog.loge("requestLocationIP");
            if (showProgress) {
                showProgress(getString(R.string.alert_detecting_data));
            }

            currentLocationLocator.requestLocation(getContext());
        }
    }

    /**
     * The dialog is kept in noNetworkDialog so that connectivityReceiver, refreshLocation and the
     * 115 result can dismiss it once the network returns; each call creates a new dialog and
     * overwrites the field.
     */
    private void showNetworkDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.network_not_found);
        builder.setMessage(R.string.msg_network_setttings);
        builder.setPositiveButton(R.string.button_settings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                openWifiSettings();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setCancelable(false);
        noNetworkDialog = builder.create();
        noNetworkDialog.show();
    }

    /**
     * Builds a new adapter over the addresses list on each call, keeps four pages on each side
     * alive and links the indicator and the page-change handler. The indicator radius is 5 dp
     * turned into pixels, for example 10 px at density 2. With two or more entries, which means at
     * least one address besides the ad entry, it opens page 1. Exceptions are swallowed.
     */
    private void setupPager() {
        try {
            pagerAdapter = new HomePagerAdapter(getSupportFragmentManager(), addresses);
            viewPager.setAdapter(pagerAdapter);
            viewPager.setOffscreenPageLimit(4);
            pageIndicator.setViewPager(viewPager);
            pageIndicator.setRadius(5 * getResources().getDisplayMetrics().density);
            pageChangeHandler = new PageChangeHandler(viewPager, pagerAdapter, addresses);
            pageIndicator.setOnPageChangeListener(pageChangeHandler);
            if (addresses.size() >= 2) {
                viewPager.setCurrentItem(1);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Matches case-insensitively, takes the first match and opens page i + 1, because page 1 holds
     * index 0. Trace: for [Home, Work, ad] and "work", i is 1 and page 2 opens. A null name
     * matches nothing.
     */
    private void selectAddressByName(String location_name) {
        try {
            if (viewPager == null) {
                return;
            }
            for (int i = 0; i < addresses.size(); i++) {
                if (addresses.get(i).getFormatted_address().equalsIgnoreCase(location_name)) {
                    viewPager.setCurrentItem(i + 1);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * When the list is null, fixAdAddressPosition works on a local replacement and the method
     * changes nothing. Otherwise the list replaces the shared addresses, the pager is rebuilt, and
     * the address named by the widget is selected when one was given.
     */
    public void updateAddresses(final ArrayList<Address> addressList) {
        fixAdAddressPosition(addressList);
        if (addressList != null) {
            addresses.clear();
            addresses.addAll(addressList);
            setupPager();

            if (hasWidgetExtra) {
                selectAddressByName(widgetLocationName);
            }
        }
    }

    private void initViews() {
        boolean isCurrentLocationEnable = preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this);

        // Get extras first
        widgetLocationName = getIntent().getStringExtra("KEY_LOCATION_WIDGET");
        hasWidgetExtra = getIntent().getBooleanExtra("KEY_HAS_WIDGET", false);

        viewPager = findViewById(R.id.pager);
        pageIndicator = findViewById(R.id.indicatorHome);

        // Load addresses and set up the pager on the next loop of the main thread
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadAddresses();
                setupPager();

                // If widget data exists, select that address
                if (hasWidgetExtra) {
                    selectAddressByName(widgetLocationName);
                }
            }
        }, 0);

        locationLayout = findViewById(R.id.llLocation);

        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        View drawerView = findViewById(R.id.navigation_drawer);

        optionLayout = findViewById(R.id.rl_option_home);
        titleLayout = findViewById(R.id.llTitleToolbar);
        homeImage = findViewById(R.id.ivHome);
        locationIcon = findViewById(R.id.ivLocation);

        giftImage = findViewById(R.id.iv_gift_home);
        lockImage = findViewById(R.id.iv_lock_home);
        lockLayout = findViewById(R.id.ll_lock_home);
        lockTextView = findViewById(R.id.tv_lock_home);

        lockTextView.setSelected(true);
        lockTextView.setHorizontalFadingEdgeEnabled(false);

        toolbar = findViewById(R.id.toolbar);
        autoChangeBgButton = findViewById(R.id.auto_change_bg);

        refreshBackgroundState();
        autoChangeBgButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The auto-change background option defaults to on when it has never been saved;
                // each click flips it.
                if (preferenceHelper.getBooleanSPR("key_auto_change_bg", MainScreen.this, true)) {
                    disableAutoChangeBg();
                } else {
                    preferenceHelper.saveBooleanSPR("key_auto_change_bg", true, MainScreen.this);
                    refreshBackgroundState();
                }
            }
        });
        assert toolbar != null;
        toolbar.setNavigationIcon(R.drawable.ic_menu);
        titleTextView = toolbar.findViewById(R.id.tvTitle);

        // The title shows the advertisement label until a page calls setTitleText.
        titleTextView.setText(getString(R.string.txt_advertisement));
        titleTextView.setSelected(true);
        giftImage.setVisibility(View.GONE);

        navigationDrawer = (NaviDrawFrag) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        navigationDrawer.setDrawerItemListener(this);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        assert drawerView != null;
        // The drawer takes 80 % of the screen width, for example 864 px on a 1080 px screen.
        drawerView.getLayoutParams().width = dm.widthPixels * 8 / 10;

        if (isCurrentLocationEnable) {
            locationIcon.setVisibility(View.VISIBLE);
        } else {
            locationIcon.setVisibility(View.GONE);
        }
        navigationDrawer.setUp(R.id.navigation_drawer, drawerLayout, toolbar);
        setSupportActionBar(toolbar);
        assert getSupportActionBar() != null;
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(View drawerView) {
                // While the drawer is open the pager stops taking clicks; closing the drawer
                // restores them.
                viewPager.setClickable(false);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                viewPager.setClickable(true);
            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleDrawer();
            }
        });
        // Only acts while the drawer is closed: with a network it opens the location list for
        // result 110 and locks the drawer closed; without one it shows the network dialog.
        titleLayout.setOnClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (!NaviDrawFrag.drawerLayout.isDrawerOpen(Gravity.START)) {
                    if (DeviceHelper.isNetworkConnected(MainScreen.this)) {
                        Intent locatIntent = new Intent(MainScreen.this, MyLocatScreen.class);
                        startActivityForResult(locatIntent, 110);
                        overridePendingTransition(R.anim.enter_anim, R.anim.exit_anim);
                        NaviDrawFrag.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    } else {
                        showNetworkDialog();
                    }
                }
            }
        });
        assert locationLayout != null;
        locationIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the widget flag stops a later lookup result from jumping back to the
                // widget's address; the pending flag makes that result open page 1.
                hasWidgetExtra = false;
                pendingLocationRequest = true;
                if (DeviceHelper.isNetworkConnected(MainScreen.this)) {
                    if (RuntimePermissions.checkAccessLocationPermission(getContext())) {
                        if (isGpsEnabled()) {
                            showProgress(getString(R.string.alert_detecting_data));
                            startLocating();
                        } else {
                            showGpsSettingsDialog();
                        }
                    } else {
                        RuntimePermissions.requestLocationPermission(getContext());
                    }
                } else {
                    showNetworkDialog();
                }
            }
        });
        // Without a network, a click opens Wi-Fi settings instead of the ad.
        giftImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (DeviceHelper.isNetworkConnected(getContext())) {
                    showGiftAd();
                } else {
                    openWifiSettings();
                }
            }
        });
        // The lock toggle starts hidden, although its click handler is still set up.
        lockLayout.setVisibility(View.GONE);
        lockLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Turning the lock on needs the overlay permission; without it the permission is
                // requested, and the 1102 branch of onActivityResult runs the same enable steps
                // once it is granted. Turning it off always goes through a confirmation dialog.
                lockEnabled = preferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getContext());
                AdHolder.lockSuggestionPending = false;
                if (!lockEnabled) {
                    if (DeviceHelper.canDrawOverlays(MainScreen.this)) {
                        preferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, getContext());
                        lockImage.setImageResource(R.drawable.ic_lock_home);
                        lockListener.onLockStateChanged(true, "LOCK_HOME");
                        Toast.makeText(getContext(), R.string.msg_lock_screen_on, Toast.LENGTH_LONG).show();
                        enableLockService();
                    } else {
                        DeviceHelper.requestOverlayPermission(MainScreen.this);
                    }
                } else {
                    showLockOffDialog();
                }
            }
        });
    }

    public TextView getLockTextView() {
        return lockTextView;
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Treats the toolbar's up arrow as a back press.
        onBackPressed();
        return super.onSupportNavigateUp();
    }

    /**
     * The dialog cannot be dismissed without a choice; only "turn off" changes the preference, the
     * icon and the service, while "keep" leaves everything as it is.
     */
    private void showLockOffDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.txt_off_lock_screen);
        builder.setPositiveButton(getString(R.string.txt_turn_off), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                preferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", false, getContext());
                lockImage.setImageResource(R.drawable.ic_unlock_home);
                lockListener.onLockStateChanged(false, "LOCK_HOME");
                disableLockService();
            }
        });
        builder.setNegativeButton(getString(R.string.txt_keep), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Do nothing
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    public void setLocationEnabled(boolean isEnabled) {
        // Enables or disables clicks on both the location row and the title row together.
        locationLayout.setClickable(isEnabled);
        titleLayout.setClickable(isEnabled);
    }

    /**
     * Sets the toolbar navigation icon
     */
    public void setNavigationIconDrawable(Drawable drawable) {
        toolbar.setNavigationIcon(drawable);
    }

    /**
     * Sets the toolbar title and restarts the marquee
     */
    public void setTitleText(String title) {
        // startMarquee first resets the title to end ellipsis, then after 3 s switches it to a
        // marquee; the title is kept so it can be restored after fragments are popped.
        titleTextView.setText(title);
        startMarquee();
        currentTitle = title;
    }

    /**
     * Removing pending callbacks first makes quick title changes restart the three-second wait
     * instead of queuing several runs.
     */
    public void startMarquee() {
        titleTextView.setEllipsize(TextUtils.TruncateAt.END);
        titleTextView.setSingleLine(true);
        titleTextView.setFocusable(true);

        if (marqueeHandler == null) {
            marqueeHandler = new Handler();
        }
        marqueeHandler.removeCallbacks(marqueeRunnable);
        marqueeHandler.postDelayed(marqueeRunnable, 3000);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void setBackgroundRes(int resource) {
        // The resource is recorded even when auto-change is off, so setSearchBackground and
        // toggleDrawer can restore it later; with auto-change off a plain blue colour is shown
        // instead.
        backgroundResId = resource;
        if (preferenceHelper.getBooleanSPR("key_auto_change_bg", this, true)) {
            homeImage.setBackgroundResource(resource);
        } else {
            DeviceHelper.setColorBackground(this, R.color.blue_background_2, homeImage);
        }
    }

    /**
     * Set search background true if searching, false when done and on navigation clicked
     */
    public void setSearchBackground(boolean isSearching) {
        // While searching, the search background is shown; afterwards the last recorded background
        // comes back, or bg1 if none has been recorded.
        if (!isSearching) {
            if (backgroundResId != 0) {
                homeImage.setBackgroundResource(backgroundResId);
            } else {
                homeImage.setBackgroundResource(R.drawable.bg1);
            }
        } else {
            homeImage.setBackgroundResource(R.drawable.bg_search_location);
        }
    }

    public void setBackgroundImage(int image) {
        // Unlike setBackgroundRes, this sets the image content rather than the background, and
        // records the resource only when auto-change is on.
        if (preferenceHelper.getBooleanSPR("key_auto_change_bg", this, true)) {
            backgroundResId = image;
            homeImage.setImageResource(backgroundResId);
        } else {
            DeviceHelper.setColorBackground(this, R.color.blue_background_2, homeImage);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request codes are handled one after another: a switch for 115, then separate checks
        // for 110, 116, 1102, 888 and 1002. super runs last.
        boolean isCurrentLocationEnable = preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this);

        switch (requestCode) {
            // On return from Wi-Fi settings: if connected, the network dialog is closed, the
            // one-time GPS dialog may be shown, and either the current location is requested (by
            // service or by IP) or the current page is reloaded; if still offline, the network
            // dialog is shown again.
            case 115:
                Address currentAddress = ApplicationModules.getCurrentAddress(this);
                if (DeviceHelper.isNetworkConnected(this)) {
                    if (noNetworkDialog != null && noNetworkDialog.isShowing()) {
                        noNetworkDialog.dismiss();
                    }
                    if (RuntimePermissions.checkAccessLocationPermission(getContext()) && isCurrentLocationEnable) {
                        if (!isGpsEnabled() && firstSettingsPending) {
                            showGpsSettingsDialog();
                        }
                    }
                    if ((currentAddress == null ||
                            currentAddress.getGeometry() == null) && isCurrentLocationEnable) {
                        if (DeviceHelper.isLocationServiceEnabled(getContext()) && RuntimePermissions.checkAccessLocationPermission(getContext())) {
                            startLocating();
                        } else {
                            requestCurrentLocation(true);
                        }
                    } else if (pagerAdapter != null) {
                        pagerAdapter.reloadPage(viewPager.getCurrentItem());
                    }
                } else {
                    showNetworkDialog();
                }
                break;
        }

        // The location list returns 110; when it reports a changed list, the list is reloaded and
        // the pager rebuilt with the indicator hidden during the rebuild, and DeviceHelper is told
        // of the change; a returned name then selects its page.
        if (resultCode == RESULT_OK && requestCode == 110) {
            if (data.hasExtra("KEY_ADDRESS_LIST_BE_CHANGED")) {
                reloadAddresses();
                if (pageIndicator != null) {
                    pageIndicator.setVisibility(View.GONE);
                }
                setupPager();
                if (pageIndicator != null) {
                    pageIndicator.setVisibility(View.VISIBLE);
                }
                DeviceHelper.notifyAddressListChanged(this);
            }
            if (data.hasExtra("KEY_FORMATTED_ADDRESS")) {
                selectAddressByName(data.getStringExtra("KEY_FORMATTED_ADDRESS"));
            }
        }
        // Both GPS dialogs use 116. If GPS is now on, the location service starts with a progress
        // dialog; otherwise the IP lookup is used.
        if (requestCode == 116) {
            if (isGpsEnabled()) {
                showProgress(getString(R.string.alert_detecting_data));
                startLocating();
            } else {
                requestCurrentLocation(true);
            }
        }
        // 1102 is the overlay permission result for the lock screen: without the permission the
        // listener is told the lock is off; with it the lock is enabled as in the lock click
        // handler.
        if (requestCode == 1102) {
            if (!DeviceHelper.canDrawOverlays(this)) {
                lockListener.onLockStateChanged(false, "LOCK_HOME");
            } else {
                preferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, getContext());
                lockImage.setImageResource(R.drawable.ic_lock_home);
                lockListener.onLockStateChanged(true, "LOCK_HOME");
                Toast.makeText(getContext(), R.string.msg_lock_screen_on, Toast.LENGTH_LONG).show();
                enableLockService();
            }
        }
        // 888 is the radar screen result from openRadarForSelection; it is handled like 110 but
        // needs ADDRESS_NAME in the extras.
        if (resultCode == RESULT_OK && requestCode == 888) {
            if (data.getExtras() != null) {
                Bundle extras = data.getExtras();
                if (extras.containsKey("ADDRESS_NAME")) {
                    if (data.hasExtra("KEY_ADDRESS_LIST_BE_CHANGED")) {
                        reloadAddresses();
                        if (pageIndicator != null) {
                            pageIndicator.setVisibility(View.GONE);
                        }
                        setupPager();
                        if (pageIndicator != null) {
                            pageIndicator.setVisibility(View.VISIBLE);
                        }
                        DeviceHelper.notifyAddressListChanged(this);
                    }
                    selectAddressByName(extras.getString("ADDRESS_NAME"));
                }
            }
        }

        // With overlay permission granted after request 1002, the today-weather-news view opens.
        if (requestCode == 1002) {
            if (DeviceHelper.canDrawOverlays(this)) {
                // Overlay permission granted
                DeviceHelper.openTodayWeatherNews(this);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * After reloading, an IP lookup starts when the first entry is the current address and has no
     * geometry yet, and the location icon is shown or hidden to match the current-location option.
     */
    private void reloadAddresses() {
        List<Address> addressList = ApplicationModules.getAddressList(getContext());
        addresses.clear();
        addresses.addAll(addressList);
        fixAdAddressPosition(addresses);
        if (!addresses.isEmpty() && addresses.get(0).isCurrentAddress && addresses.get(0).getGeometry() == null) {
            requestCurrentLocation(true);
        }
        if (preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", getContext())) {
            locationIcon.setVisibility(View.VISIBLE);
        } else {
            locationIcon.setVisibility(View.GONE);
        }
    }

    /**
     * The field is always nulled, so a later showProgress starts fresh and repeated calls do
     * nothing; any exception while dismissing is only logged.
     */
    private void dismissProgress() {
        try {
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                progressDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Falls back to the address list cached by Preference; if that is null the current list is
     * kept, but the ad entry is still fixed and the pager rebuilt.
     */
    private void loadAddressesFromCache() {
        try {
            dismissProgress();
            ArrayList<Address> addressList = Preference.getAddressList(this);
            if (addressList != null) {
                addresses.clear();
                addresses.addAll(addressList);
            }
            fixAdAddressPosition(addresses);
            setupPager();
        } catch (Exception e) {
        }
    }

    /**
     * Handle custom errors
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        // Any Volley error closes the progress dialog after BaseScreen has handled it.
        super.onErrorResponse(error);
        dismissProgress();
    }

    @Override
    public void onRequestError(LocationRequestType tag, int code, String message) {
        // Acts only on IP lookup errors while the screen is alive. The cached list and the error
        // toast are shown only when no cached current address with geometry exists; otherwise the
        // cached one remains in use.
        super.onRequestError(tag, code, message);
        if (tag.equals(LocationRequestType.CURRENT_LOCATION_IP) && activityAlive) {
            dismissProgress();
            Address cache_current_address = (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS", new TypeToken<Address>() {
            }.getType(), getContext());
            if (cache_current_address == null || cache_current_address.getGeometry() == null) {
                loadAddressesFromCache();
                UtilsLib.showToast(this, message);
            }
        }
    }

    @Override
    public void onRequestSuccess(LocationRequestType requestType, String response, String action) {
        // Acts only on IP lookup results while the screen is alive; a response without
        // "country_code" is ignored. The current address gets a "city,country" name and the
        // coordinates, is cached, the current-weather update flag is set, and the pager refresh
        // then follows the same steps as addressReceiver.
        super.onRequestSuccess(requestType, response, action);
        try {
            if (requestType.equals(LocationRequestType.CURRENT_LOCATION_IP) && activityAlive) {

                if (!response.contains("country_code")) {
                    return;
                }

                locationIcon.setVisibility(View.VISIBLE);
                LocationNetwork locationNetwork = parseLocationNetwork(response);
                Address currentAddress = ApplicationModules.getCurrentAddress(getContext());
                if (currentAddress == null) {
                    currentAddress = new Address();
                }

                try {
                    // Example: city "Paris" and country "France" give "Paris,France", with no
                    // space. If parsing failed and locationNetwork is null, the catch keeps any
                    // existing name or falls back to the current-location label, and stores the
                    // address without new coordinates.
                    currentAddress.setFormatted_address(locationNetwork.getCity() + "," + locationNetwork.getCountry());
                    currentAddress.setGeometry(new Geometry(new Location(locationNetwork.getLatitude(), locationNetwork.getLongitude())));

                    PreferenceHelper.saveObjectSPR(currentAddress, "KEY_OBJECT_ADDRESS", getContext());
                } catch (Exception e) {
                    if (currentAddress.getFormatted_address() == null || currentAddress.getFormatted_address().isEmpty())
                        currentAddress.setFormatted_address(getString(R.string.txt_current_location));
                    PreferenceHelper.saveObjectSPR(currentAddress, "KEY_OBJECT_ADDRESS", getContext());
                }

                PreferenceHelper.saveKeyWeatherDataCurAllChange(getContext(), ApplicationModules.IS_NEED_UPDATE_CURRENT);

                List<Address> addressList = ApplicationModules.getAddressList(getContext());
                addresses.clear();
                addresses.addAll(addressList);
                fixAdAddressPosition(addresses);
                dismissProgress();
                if (pagerAdapter == null) {
                    setupPager();
                } else {
                    pagerAdapter.notifyDataSetChanged();
                }
                if (viewPager != null && addresses.size() >= 2 && pendingLocationRequest) {
                    pendingLocationRequest = false;
                    viewPager.setCurrentItem(1);
                }
                if (viewPager.getCurrentItem() == 1) {
                    pagerAdapter.reloadPage(1);
                }
                if (hasWidgetExtra) {
                    selectAddressByName(widgetLocationName);
                }
                CountryTracker.saveCountry(this, locationNetwork.getCountry());
            }
        } catch (Exception e) {
        }
    }

    /**
     * Parses in two steps, first into a JsonObject and then into LocationNetwork; malformed JSON
     * yields null.
     */
    private LocationNetwork parseLocationNetwork(String response) {
        try {
            Gson gson = new Gson();
            JsonObject jo = gson.fromJson(response, JsonObject.class);
            return gson.fromJson(jo, new TypeToken<LocationNetwork>() {
            }.getType());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Replaces whatever is in fragment_container and optionally records the change on the back
     * stack. Exceptions, such as a commit after the state has been saved, are swallowed.
     */
    public void showFragment(Fragment fragment, boolean addToBackStack) {
        try {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.fragment_container, fragment);
            if (addToBackStack) {
                ft.addToBackStack(null);
            }
            ft.commit();
        } catch (Exception e) {

        }
    }

    /**
     * Counts only back presses that find the interstitial loaded and shows it on every third of
     * them: counts 0, 3 and 6 show it, while 1, 2, 4 and 5 do not.
     */
    private void showInterstitialIfReady() {

        if (!AppConfig.adsEnabled) return;

        if (interstitialAd != null && interstitialAd.isLoaded()) {
            if (interstitialShowCount % 3 == 0) {
                interstitialAd.show();
                interstitialShown = true; // Mark that interstitial shown
            }
            interstitialShowCount++;
        }
    }

    @Override
    public synchronized void onBackAction() {
        // Synchronized, so overlapping back actions run one at a time.
        handleBackPress();
    }

    /**
     * Pops a fragment when one is on the back stack, else closes an open drawer, else exits
     * through the exit ad, the exit dialog, or finish when "never show again" was chosen before.
     */
    public void handleBackPress() {
        try {
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                getSupportFragmentManager().popBackStack();

                viewPager.setVisibility(View.VISIBLE);
                optionLayout.setVisibility(View.VISIBLE);
                showInterstitialIfReady(); // Show ad if any
                DeviceHelper.setKeyboardVisible(this, false);

                // popBackStack is asynchronous, so the count still includes the entry being
                // popped. Trace: with one entry the count read here is 1, which restores the home
                // title, menu icon and toolbar state.
                if (getSupportFragmentManager().getBackStackEntryCount() <= 1) {
                    NaviDrawFrag.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                    setSearchBackground(false);

                    setTitleText(currentTitle);
                    setNavigationIconDrawable(getResources().getDrawable(R.drawable.ic_menu));
                    // Restore Icons
                    updateToolbarState();
                    optionLayout.setVisibility(View.VISIBLE);
                    setClickableLocation(false);
                }
            } else if (NaviDrawFrag.drawerLayout.isDrawerOpen(Gravity.START)) {
                NaviDrawFrag.drawerLayout.closeDrawer(NaviDrawFrag.drawerView);
            } else {
                // Try the exit ad first
                boolean showed = ExitAdManager.showExitAd(this, 1,
                        AdHolder.exitAdData, getString(R.string.app_name) + " bggraph" + getString(R.string.version_code));
                if (showed) {
                    // Finish once the exit ad has been closed
                    scheduleExit();
                    return;
                }
                // Set by the checkbox in the exit dialog; when it is checked, back exits without
                // asking.
                SharedPreferences prefs = getSharedPreferences("com.sky.forecast.weather.radar.EXIT_APP_PREF", MODE_PRIVATE);
                boolean isCheckedBefore = prefs.getBoolean("EXIT_APP_SEL", false);

                if (!isCheckedBefore) {
                    showExitAdOrDialog();
                } else {
                    finish();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void scheduleExit() {
        // Starts the 100 ms polling in exitRunnable.
        handler.postDelayed(exitRunnable, 100);
    }

    private void updateToolbarState() {
        // Re-enables the title row and shows the location icon only when the current-location
        // option is on.
        titleLayout.setEnabled(true);
        if (preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this)) {
            locationIcon.setEnabled(true);
            locationIcon.setVisibility(View.VISIBLE);
        } else {
            locationIcon.setVisibility(View.GONE);
        }
    }

    /**
     * The dialog hosts AdHolder.dialogBannerView. The checkbox saves EXIT_APP_SEL on each change,
     * so handleBackPress reads it on the next exit; Yes closes the dialog and finishes 150 ms
     * later.
     */
    private void showExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.msg_exit_app);
        View view = getLayoutInflater().inflate(R.layout.quit_app_diag2, null);

        LinearLayout adContainer = view.findViewById(R.id.ll_ads_container_exit);
        AdLoader.addAdView(adContainer, AdHolder.dialogBannerView);

        CheckBox cb_never_show_again = view.findViewById(R.id.cb_never_show_again);
        // setup a listener for checkbox

        cb_never_show_again.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor = getSharedPreferences("com.sky.forecast.weather.radar.EXIT_APP_PREF", MODE_PRIVATE).edit();
                editor.putBoolean("EXIT_APP_SEL", isChecked);
                //save the checkbox selection
                editor.apply();
            }
        });

        builder.setView(view);
        builder.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                exitDialog.dismiss();
                finishDelayed();
            }
        });

        builder.setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        exitDialog = builder.create();
        exitDialog.show();
    }

    private void finishDelayed() {
        // The short delay lets the dialog close before the activity finishes.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 150);
    }

    /**
     * Like handleBackPress but without ads. Because the pop is asynchronous the count still
     * includes the popped entry: with two entries it reads 2, so the back icon stays; with one it
     * reads 1, so the menu icon, title and background come back. With an empty back stack it opens
     * or closes the drawer.
     */
    public void toggleDrawer() {
        try {
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                getSupportFragmentManager().popBackStack();

                viewPager.setVisibility(View.VISIBLE);
                optionLayout.setVisibility(View.VISIBLE);

                homeImage.setBackgroundResource(backgroundResId);
                DeviceHelper.setKeyboardVisible(this, false);

                if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
                    // Back icon
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_back);
                    setNavigationIconDrawable(drawable);
                } else {
                    NaviDrawFrag.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                    setSearchBackground(false);

                    Drawable drawable = getResources().getDrawable(R.drawable.ic_menu);
                    setNavigationIconDrawable(drawable);
                    // Restore Icons
                    updateToolbarState();
                    setTitleText(currentTitle);
                    setClickableLocation(false);
                    optionLayout.setVisibility(View.VISIBLE);
                }
            } else {
                if(NaviDrawFrag.drawerLayout.isDrawerOpen(Gravity.START)) {
                    NaviDrawFrag.drawerLayout.closeDrawer(NaviDrawFrag.drawerView);
                }else{
                    NaviDrawFrag.drawerLayout.openDrawer(NaviDrawFrag.drawerView);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDrawerItemSelected(int position) {
        // Item 0 opens the location list for result 110 when online, and the network dialog
        // otherwise; item 1 jumps to the first address page; other positions do nothing.
        switch (position) {
            case 0:
                if (DeviceHelper.isNetworkConnected(this)) {
                    Intent myLocation = new Intent(this, MyLocatScreen.class);
                    startActivityForResult(myLocation, 110);
                    overridePendingTransition(R.anim.enter_anim, R.anim.exit_anim);
                    NaviDrawFrag.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                } else {
                    showNetworkDialog();
                }
                break;
            case 1:
                viewPager.setCurrentItem(1);
                break;
        }
    }

    public void openLocationScreen() {
        // Unlike drawer item 0, this opens the location list without a network check.
        Intent myLocation = new Intent(this, MyLocatScreen.class);
        startActivityForResult(myLocation, 110);
        overridePendingTransition(R.anim.enter_anim, R.anim.exit_anim);
        NaviDrawFrag.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    /**
     * true while searching: the location and title areas are not clickable.
     * false restores their clicks.
     */
    public void setClickableLocation(boolean isSearching) {
        // Both rows change together: not clickable while searching, clickable otherwise.
        if (isSearching) {
            locationLayout.setClickable(false);
            titleLayout.setClickable(false);
        } else {
            locationLayout.setClickable(true);
            titleLayout.setClickable(true);
        }
    }

    /**
     * Moves the first ad entry to the end, or appends a new one labelled with the advertisement
     * text. Example: [ad, Home, Work] becomes [Home, Work, ad] and [Home] becomes [Home, ad].
     * Running it twice gives the same result. A null argument is replaced only locally, so the
     * caller still has null.
     */
    private void fixAdAddressPosition(ArrayList<Address> addresses) {
        try {
            Address ad_address = null;
            if (addresses == null) {
                addresses = new ArrayList<>();
            }
            for (int i = 0; i < addresses.size(); i++) {
                if (addresses.get(i).isAdView()) {
                    ad_address = addresses.get(i);
                    addresses.remove(i);
                    break;
                }
            }
            if (ad_address != null) {
                addresses.add(ad_address);
            } else {
                addresses.add(new Address(getString(R.string.txt_advertisement), true));
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    @Override
    public void onLockStateChanged(boolean isLockScreen, String tag) {
        // Mirrors a lock state change from any source onto the home lock icon.
        if (isLockScreen) {
            lockImage.setImageResource(R.drawable.ic_lock_home);
        } else {
            lockImage.setImageResource(R.drawable.ic_unlock_home);
        }
    }

    /**
     * Maps the current page to an address through the adapter and opens the radar screen for
     * result 888. A missing location becomes (0, 0), and the ad entry or the last index falls back
     * to the first address. Trace: [Home, Work, ad] with index 2 is the last one, so Home's name
     * and coordinates are sent.
     */
    public void openRadarForSelection() {
        if (pagerAdapter != null) {
            try {
                int currentPosition = pagerAdapter.getAddressIndex(viewPager.getCurrentItem());
                // safe check - make sure addresses list is initialized
                if (addresses != null && addresses.size() == 0) {
                    // An empty list is refilled from storage first, so the lookup below has at
                    // least the ad entry.
                    List<Address> addressList = ApplicationModules.getAddressList(getContext());
                    addresses.clear();
                    addresses.addAll(addressList);
                    fixAdAddressPosition(addresses);
                }
                Address address = addresses.get(currentPosition);
                if (address == null ||
                        address.getGeometry() == null || address.getGeometry().getLocation() == null) {
                    if (address == null) {
                        address = new Address();
                    }
                    // The substitute coordinates are written into the list entry itself, unless
                    // the entry was null and a new address was made.
                    address.setGeometry(new Geometry(new Location(0d, 0d)));
                }
                String formatAddress = "";
                try {
                    formatAddress = addresses.get(currentPosition).getFormatted_address();
                    if (currentPosition == (addresses.size() - 1) || (address.isAdView() && (addresses.size() >= 2))) {
                        address = addresses.get(0);
                        formatAddress = addresses.get(0).getFormatted_address();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Intent radarIntent = new Intent(getContext(), RadarScreen.class);
                radarIntent.putExtra("ADDRESS_NAME", formatAddress);
                radarIntent.putExtra("ADDRESS_LAT", address.getGeometry().getLocation().getLat());
                radarIntent.putExtra("ADDRESS_LNG", address.getGeometry().getLocation().getLng());
                radarIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivityForResult(radarIntent, 888);
            } catch (Exception e) {
                DebugLog.loge(e);
            }
        }
    }

    /**
     * Repeats the connected branch of connectivityReceiver for a resume after a change seen in the
     * background. The retry flag is cleared only when connected, so an offline resume tries again
     * next time.
     */
    private void refreshLocation() {
        boolean isConnected = false;
        try {
            isConnected = DeviceHelper.isNetworkConnected(this);
        } catch (Exception e) {
        }

        if (isConnected) {
            if (noNetworkDialog != null && noNetworkDialog.isShowing()) {
                noNetworkDialog.dismiss();
            }
            boolean isCurrentLocationEnabled = preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this);
            Address currentAddress = ApplicationModules.getCurrentAddress(getContext());
            if (currentAddress == null && isCurrentLocationEnabled) {
                requestCurrentLocation(true);
            } else {
                List<Address> addressList = ApplicationModules.getAddressList(getContext());
                updateAddresses(new ArrayList<>(addressList));
            }
            needsLocationRetry = false;
        } else {
            dismissProgress();
        }
    }

    /**
     * With auto-change on, it shows the auto icon and asks the current page, if it is refreshable,
     * to redraw its background; with it off, it shows the other icon and a plain blue colour. The
     * drawer is told in both cases. On the first call from initViews the adapter is still null, so
     * no page is asked.
     */
    public void refreshBackgroundState() {
        if (autoChangeBgButton != null) {
            if (preferenceHelper.getBooleanSPR("key_auto_change_bg", this, true)) {
                autoChangeBgButton.setImageResource(R.drawable.ic_auto_change_bg);
                if (pagerAdapter != null && pagerAdapter.getItem(viewPager.getCurrentItem()) instanceof RefreshablePiece) {
                    try {
                        ((RefreshablePiece) pagerAdapter.getItem(viewPager.getCurrentItem())).updateBackground();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                autoChangeBgButton.setImageResource(R.drawable.ic_auto_change_bg_on);
                DeviceHelper.setColorBackground(this, R.color.blue_background_2, homeImage);
            }
        }

        if (navigationDrawer != null) {
            navigationDrawer.refreshAutoChangeBg();
        }
    }

    private void disableAutoChangeBg() {
        // Saves the option as off before refreshing, because refreshBackgroundState reads it back
        // from preferences.
        preferenceHelper.saveBooleanSPR("key_auto_change_bg", false, this);
        refreshBackgroundState();
    }

    public void showExitAdOrDialog() {
        // The open-app ad is reused on exit only if it is loaded and no back-stack interstitial
        // has been shown; onAdOpened then opens the exit dialog. Otherwise the dialog opens
        // directly.
        if (openAppAd != null && openAppAd.isLoaded() && !interstitialShown) {
            exitDialogAfterAd = true;
            openAppAd.show();
        } else {
            showExitDialog();
        }
    }

    /**
     * Runs once the splash ends: the same location start-up as onCreate (permission, GPS dialog or
     * service), then the lock state, the settings-drawer request from the intent, and the pro
     * prompt for non-pro builds.
     */
    private void finishInit() {
        if (DeviceHelper.isNetworkConnected(this)) {
            if (RuntimePermissions.checkAccessLocationPermission(getContext())) {
                if (!isGpsEnabled() && firstSettingsPendingCheck) {
                    firstSettingsPendingCheck = false;
                    preferenceHelper.saveBooleanSPR("KEY_FIRT_SETTINGS", false, getContext());
                    showGpsSettingsDialog();
                } else {
                    startLocating();
                }
            } else {
                RuntimePermissions.requestLocationPermission(getContext());
            }
        }
        applyLockScreenState();

        checkOpenSettingsExtra();
        if (!AppConfig.isProVersion) {
            scheduleProVersionPrompt();
        }
    }

    public void checkOpenSettingsExtra() {
        /*Opened with a request to show the settings drawer*/
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("OPEN_APP_SETTINGS")) {
            // The flag is only set, never cleared here, so any later call to this method also
            // toggles the drawer.
            openSettingsRequested = true;
        }

        // The 200 ms delay gives the views time to settle before the drawer is toggled.
        new Handler().postDelayed(() -> openSettingsIfRequested(), 200);
    }

    private void openSettingsIfRequested() {
        if (openSettingsRequested) {
            toggleDrawer();
        }
    }

    public boolean openSettingsRequested = false;

    /**
     * Need permission for overlay.
     */
    public void showOverlayPermissionDialog(boolean require) {
        // Acts only when the daily notification is enabled and the overlay permission is missing,
        // and does not open a second dialog while one is showing. With require set and two or more
        // cancels, the daily notification is switched off instead. Trace: cancel count 0 shows the
        // dialog and a cancel makes it 1; the next call shows it again and a cancel makes it 2;
        // the next call with require switches off.
        boolean needCheckOverlayPermission = DailyNotiPreferences.isEnabled(getContext());
        if (needCheckOverlayPermission && !DeviceHelper.canDrawOverlays(MainScreen.this)) {
            if (overlayPermissionDialog != null && overlayPermissionDialog.isShowing()) {
                return;
            }
            if (hasCancelledOverlayTooOften() && require) { // Cancelled twice or more: turn the feature off
                DailyNotiPreferences.setEnabled(getContext(), false);
                return;
            }
            overlayPermissionDialog = new MaterialDialog.Builder(getContext())
                    .title(R.string.lbl_today_weather_news)
                    .content(R.string.lbl_description_today_weather_news_permission)
                    .negativeText(R.string.button_cancel)
                    .onNegative((materialDialog, dialogAction) -> MainScreen.this.onOverlayCancelled(materialDialog, dialogAction))
                    .positiveText(R.string.lbl_grant)
                    .onPositive((materialDialog, dialogAction) -> MainScreen.this.onOverlayAccepted(materialDialog, dialogAction))
                    .build();
            overlayPermissionDialog.show();
        }
    }

    private void onOverlayCancelled(MaterialDialog dialog, DialogAction which) {
        // Each cancel adds one to the stored count that hasCancelledOverlayTooOften checks.
        incrementOverlayCancelCount();
    }

    private void onOverlayAccepted(MaterialDialog dialog, DialogAction which) {
        // Accepting hands over to the system overlay permission request; the count is not reset.
        RuntimePermissions.requestOverlayPermission(this);
    }

    private boolean hasCancelledOverlayTooOften() {
        // Two or more stored cancels count as too often.
        int count = SharedPreference.getInt(this, "com.sky.forecast.weather.radar.freeweatherCOUNT_CANCEL_OVERLAY_PERMISSION", 0);
        return count >= 2;
    }

    private void incrementOverlayCancelCount() {
        // Reads the stored count, treating a missing one as 0, and saves it plus one.
        SharedPreference.setInt(this,
                "com.sky.forecast.weather.radar.freeweatherCOUNT_CANCEL_OVERLAY_PERMISSION",
                SharedPreference.getInt(this, "com.sky.forecast.weather.radar.freeweatherCOUNT_CANCEL_OVERLAY_PERMISSION", 0) + 1);
    }
}
