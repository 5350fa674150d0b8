/*
 * Acts only on page selection. It finds the address the adapter maps to the page, sets it as the
 * MainScreen title, moves the banner into the selected page and has that page update the
 * background. The scroll callbacks do nothing.
 */
package com.sky.forecast.weather.radar.forecast.customview;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import com.sky.forecast.weather.radar.MainScreen;
import com.sky.forecast.weather.radar.adapter.HomePagerAdapter;
import com.sky.forecast.weather.radar.datamodel.location.Address;
import com.sky.forecast.weather.radar.pieces.RefreshablePiece;

import java.util.ArrayList;

/**
 * On a page selected, the home title becomes that entry's address, the page takes the banner and
 * the background follows it.
 */
public class PageChangeHandler implements ViewPager.OnPageChangeListener {
    private final ViewPager viewPager;
    private final HomePagerAdapter adapter;
    private final ArrayList<Address> addresses;

    public PageChangeHandler(ViewPager viewPager, HomePagerAdapter adapter, ArrayList<Address> addresses) {
        this.viewPager = viewPager;
        this.adapter = adapter;
        this.addresses = addresses;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Goes through the adapter's mapping, so selecting page 0 shows the last entry's name.
        Address address = addresses.get(adapter.getAddressIndex(position));
        ((MainScreen) viewPager.getContext()).setTitleText(address.getFormatted_address());
        adapter.refreshAds(position);
        // For a page that exists, getItem returns the live piece. Otherwise it builds a new,
        // unattached piece, whose updateBackground does nothing because it has no activity.
        Fragment page = adapter.getItem(position);
        if (page instanceof RefreshablePiece) {
            ((RefreshablePiece) page).updateBackground();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
