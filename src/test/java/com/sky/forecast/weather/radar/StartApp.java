/*
 * Launches MainScreen under Robolectric as the launcher would, then advances the main looper so
 * posted and delayed work runs. It then draws the decor view into a PNG and prints the title and
 * three text views from each pager page. The stub ad classes answer loads by posting to that same
 * looper, so the idling loop is what delivers their callbacks.
 */
package com.sky.forecast.weather.radar;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.sky.forecast.weather.radar.adapter.HomePagerAdapter;
import com.sky.forecast.weather.radar.freeweather.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start: launches the home screen as the launcher does, lets the splash run out, writes
 * target/home-screen.png and prints the title and the pager's entries. Run with
 * mvn -q test -Dtest=StartApp (the stand-in server of stubs/server running on port 8089).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainScreen screen = Robolectric.buildActivity(MainScreen.class, launch).setup().get();
        // Advances the looper 100 times by 100 ms, 10 s of simulated time in all; the real 20 ms
        // sleep gives other threads time to post work back.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        View window = screen.getWindow().getDecorView();
        // At xhdpi's 2× density the 360 dp width is 720 pixels; createBitmap throws if the view
        // was never laid out and has zero size.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/home-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Title: " + ((TextView) screen.findViewById(R.id.tvTitle)).getText());
        ViewPager pager = screen.getViewPager();
        HomePagerAdapter adapter = (HomePagerAdapter) pager.getAdapter();
        for (int page = 0; page < adapter.getCount(); page++) {
            // getView() is null when a page's fragment has no view, and text() turns that into an
            // empty string.
            View view = adapter.getItem(page).getView();
            System.out.println("Page " + page + ": " + text(view, R.id.tv_page_address) + " | "
                    + text(view, R.id.tv_page_temperature) + " " + text(view, R.id.tv_page_summary));
        }
    }

    private static CharSequence text(View page, int id) {
        return page == null ? "" : ((TextView) page.findViewById(id)).getText();
    }
}
