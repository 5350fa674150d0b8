/*
 * Sets up each test: a fresh temporary data directory holding CSV files, a local HTTP server
 * started from stubserver.StubServer on that directory, and AppConfig URLs aimed at that server.
 * Static ad holders, the ad fill flag and the app's paused flag are reset before every test, so
 * nothing one test set carries into the next. Tests rewrite the CSV files with writeData after
 * start-up and expect later replies to reflect the new rows. Subclasses launch MainScreen with
 * start() and move time forward with idle and waitFor.
 */
package com.sky.forecast.weather.radar;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.ads.StubAdNetwork;
import com.sky.forecast.weather.radar.forecast.AdHolder;
import com.sky.forecast.weather.radar.internet.BaseApplication;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Shared set-up of the tests: the stand-in server on a free local port with the test's own data
 * (AppConfig pointed at it), and the home screen started as the launcher starts it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected File dataDir;
    protected HttpServer server;
    protected ActivityController<MainScreen> controller;

    @Before
    public void startServer() throws Exception {
        // A new directory per test keeps one test's rewritten CSV files from reaching another.
        dataDir = Files.createTempDirectory("stub-data").toFile();
        writeData("ip.csv", "cidr,city,country,country_code,latitude,longitude\n"
                + "127.0.0.0/8,Hanoi,Vietnam,VN,21.03,105.85\n");
        writeData("forecast.csv", "lat,lng,hour,temperature,summary\n"
                + "21.03,105.85,0,31,Clear\n21.03,105.85,1,31,Clear\n"
                + "51.51,-0.13,0,12,Rain\n51.51,-0.13,1,12,Rain\n");
        // Port 0 lets the system pick any free port; the port actually bound is read back on the
        // next line to build the URLs.
        server = stubserver.StubServer.start(0, dataDir);
        String base = "http://localhost:" + server.getAddress().getPort();
        AppConfig.ipLookupUrl = base + "/ip";
        AppConfig.forecastUrl = base + "/forecast";
        AppConfig.radarUrl = base + "/radar";
        // These are static fields, so they are reset here rather than left to whatever the
        // previous test assigned.
        StubAdNetwork.fill = false;
        AdHolder.bannerView = AdHolder.dialogBannerView = AdHolder.pageBannerView = null;
        AdHolder.giftInterstitial = null;
        AdHolder.exitAdData = null;
        BaseApplication.activityPaused();
    }

    @After
    public void stopServer() {
        // A delay of 0 stops the server without waiting for open exchanges to finish.
        server.stop(0);
    }

    protected void writeData(String name, String text) throws Exception {
        // The file is overwritten whole, so a call replaces every earlier row, header included.
        Files.write(new File(dataDir, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    protected MainScreen start() {
        return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /** Starts the home screen and lets the splash (7 s on the free version) run out. */
    protected MainScreen start(Intent intent) {
        // setup() takes the activity through create, start and resume before the clock is
        // advanced.
        controller = Robolectric.buildActivity(MainScreen.class, intent).setup();
        // 8000 ms is one second more than the splash needs.
        idle(8000);
        return controller.get();
    }

    /** Runs the main looper for the given time on its clock. */
    protected void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds, giving real time to network replies. */
    protected void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Each round sleeps 20 ms of real time so server replies can arrive, then runs 50 ms of
        // looper time. At most 200 rounds gives about 4 s real and 10 s looper time. On timeout it
        // returns silently, so callers assert the condition afterwards.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle(50);
        }
    }
}
