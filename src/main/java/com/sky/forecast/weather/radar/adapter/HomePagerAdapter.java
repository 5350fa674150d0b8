/*
 * Supplies one RefreshablePiece per address to a ViewPager, and maps page numbers to list indexes.
 * instantiateItem and destroyItem keep a table of the pages that exist now. getItem reuses those
 * pages, and reloadPage, refreshWeather, refreshAds and onTimeTick reach them by page number. The
 * constructor registers the adapter as the app-wide minute-tick listener, so each tick redraws the
 * current hour on every live page. getItemPosition always answers POSITION_NONE, so
 * notifyDataSetChanged rebuilds every page from the address list.
 */
package com.sky.forecast.weather.radar.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.sky.forecast.weather.radar.datamodel.location.Address;
import com.sky.forecast.weather.radar.forecast.AdHolder;
import com.sky.forecast.weather.radar.pieces.RefreshablePiece;

import java.util.ArrayList;

/**
 * The home pager over the address list, whose last entry is the ad entry: page 0 shows the ad
 * entry, page p shows address p - 1.
 */
public class HomePagerAdapter extends FragmentStatePagerAdapter implements AdHolder.TimeTickListener {
    private final ArrayList<Address> addresses;
    /**
     * Filled only by instantiateItem and emptied only by destroyItem. A page that is absent here
     * does nothing when the reload, refresh or ad methods are called for it.
     */
    private final SparseArray<RefreshablePiece> livePages = new SparseArray<>();

    public HomePagerAdapter(FragmentManager fm, ArrayList<Address> addresses) {
        super(fm);
        this.addresses = addresses;
        // This is a static field, so the adapter constructed last receives the ticks, and an
        // earlier adapter stops getting them.
        AdHolder.timeTickListener = this;
    }

    /**
     * With three addresses, page 0 maps to index 2, page 1 to index 0 and page 2 to index 1. The
     * page count equals the list size, so each address appears exactly once.
     */
    public int getAddressIndex(int page) {
        return page == 0 ? addresses.size() - 1 : page - 1;
    }

    @Override
    public Fragment getItem(int page) {
        // Returning the live piece lets callers such as PageChangeHandler reach the fragment on
        // screen rather than a fresh, unattached one.
        RefreshablePiece live = livePages.get(page);
        return live != null ? live : RefreshablePiece.newInstance(addresses.get(getAddressIndex(page)));
    }

    @Override
    public int getCount() {
        return addresses.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // The pager drops and recreates every page on notifyDataSetChanged, so an edited address
        // list always shows.
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int page) {
        RefreshablePiece piece = (RefreshablePiece) super.instantiateItem(container, page);
        livePages.put(page, piece);
        return piece;
    }

    @Override
    public void destroyItem(ViewGroup container, int page, Object object) {
        livePages.remove(page);
        super.destroyItem(container, page, object);
    }

    /**
     * The page shows its address again: weather from the store, or fetched when missing.
     */
    public void reloadPage(int page) {
        RefreshablePiece piece = livePages.get(page);
        // A page number at or past the list size means its address has gone from the list, so that
        // page is left as it is.
        if (piece != null && page < addresses.size()) {
            piece.setAddress(addresses.get(getAddressIndex(page)));
            // false reads the store and fetches only when no row exists for the current hour.
            piece.reload(false);
        }
    }

    public void refreshWeather(int page) {
        RefreshablePiece piece = livePages.get(page);
        if (piece != null) {
            // true fetches from the network even when the store already holds the current hour.
            piece.reload(true);
        }
    }

    public void refreshAds(int page) {
        RefreshablePiece piece = livePages.get(page);
        if (piece != null) {
            piece.refreshAds();
        }
    }

    @Override
    public void onTimeTick() {
        // SparseArray is walked by index with valueAt, which visits each live page once in key
        // order.
        for (int i = 0; i < livePages.size(); i++) {
            livePages.valueAt(i).showCurrentHour();
        }
    }
}
