/*
 * Keeps the user's saved addresses as one Gson JSON string under one preference key, always read
 * and written as a whole. The current location is not part of it;
 * ApplicationModules.getAddressList adds that in front.
 */
package com.sky.forecast.weather.radar.db;

import android.content.Context;

import com.google.gson.reflect.TypeToken;
import com.sky.forecast.weather.radar.datamodel.location.Address;

import java.util.ArrayList;

/**
 * The saved address list (without the current location), as Gson JSON in the preferences.
 */
public class Preference {
    private static final String KEY_ADDRESS_LIST = "KEY_ADDRESS_LIST";

    @SuppressWarnings("unchecked")
    public static ArrayList<Address> getAddressList(Context context) {
        // The TypeToken carries the generic element type, so Gson builds Address objects rather
        // than generic maps.
        ArrayList<Address> list = (ArrayList<Address>) PreferenceHelper.getObjectSPR(KEY_ADDRESS_LIST,
                new TypeToken<ArrayList<Address>>() {
                }.getType(), context);
        // Never returns null: with nothing saved, callers get a new empty list they may modify.
        return list != null ? list : new ArrayList<>();
    }

    public static void saveAddressList(Context context, ArrayList<Address> addresses) {
        // Replaces the whole stored list; the write goes through apply.
        PreferenceHelper.saveObjectSPR(addresses, KEY_ADDRESS_LIST, context);
    }
}
