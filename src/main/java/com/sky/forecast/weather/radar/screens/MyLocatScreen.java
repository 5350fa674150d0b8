/*
 * Lists saved places by their formatted address and lets the user pick, delete or add one,
 * reporting back to the caller through the activity result. The list is rebuilt from
 * ApplicationModules.getAddressList after every change, while edits go to Preference's saved list
 * or, for the current-location entry, to the KEY_CURRENT_LOCATION flag. Any edit sets listChanged,
 * so every later result carries KEY_ADDRESS_LIST_BE_CHANGED. A tap also returns the chosen place's
 * name and closes the screen.
 */
package com.sky.forecast.weather.radar.screens;

import android.content.Intent;
import android.location.Geocoder;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.sky.forecast.weather.radar.datamodel.location.Address;
import com.sky.forecast.weather.radar.datamodel.location.Geometry;
import com.sky.forecast.weather.radar.datamodel.location.Location;
import com.sky.forecast.weather.radar.db.ApplicationModules;
import com.sky.forecast.weather.radar.db.Preference;
import com.sky.forecast.weather.radar.db.PreferenceHelper;
import com.sky.forecast.weather.radar.freeweather.R;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.ArrayList;
import java.util.List;

/**
 * My locations: tap a place to show it, long-press to remove it, or add one by name.
 */
public class MyLocatScreen extends BaseScreen {
    /**
     * Shown entries in list order; ListView positions index straight into it, so it must stay in
     * step with listAdapter, which reloadList refills from the same list.
     */
    private ArrayList<Address> addresses = new ArrayList<>();
    private ArrayAdapter<String> listAdapter;
    private EditText placeNameField;
    /**
     * Once true it stays true for the screen's life, so a later tap or back still reports the
     * edit.
     */
    private boolean listChanged = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_locat_screen);
        placeNameField = findViewById(R.id.et_place_name);
        ListView listView = findViewById(R.id.lv_addresses);
        listAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        listView.setAdapter(listAdapter);
        reloadList();
        listView.setOnItemClickListener((parent, view, position, id) -> {
            Intent data = resultData();
            data.putExtra("KEY_FORMATTED_ADDRESS", addresses.get(position).getFormatted_address());
            setResult(RESULT_OK, data);
            finish();
        });
        listView.setOnItemLongClickListener((parent, view, position, id) -> {
            removeAddress(position);
            return true;
        });
        findViewById(R.id.btn_add_place).setOnClickListener(v -> addPlace(placeNameField.getText().toString().trim()));
    }

    private void reloadList() {
        addresses = ApplicationModules.getAddressList(this);
        listAdapter.clear();
        for (Address address : addresses) {
            listAdapter.add(address.getFormatted_address());
        }
    }

    private Intent resultData() {
        Intent data = new Intent();
        if (listChanged) {
            data.putExtra("KEY_ADDRESS_LIST_BE_CHANGED", true);
        }
        return data;
    }

    private void onListChanged() {
        listChanged = true;
        reloadList();
        // Set at once rather than on exit, because back only calls finish and would otherwise
        // leave the result unset.
        setResult(RESULT_OK, resultData());
    }

    /**
     * Removing the current-location entry turns current location off.
     */
    private void removeAddress(int position) {
        if (addresses.get(position).isCurrentAddress) {
            new PreferenceHelper().saveBooleanSPR("KEY_CURRENT_LOCATION", false, this);
        } else {
            ArrayList<Address> saved = Preference.getAddressList(this);
            // When the first shown entry is the current address, shown positions run one ahead of
            // the saved list: position 2 then removes saved index 1.
            saved.remove(position - (addresses.get(0).isCurrentAddress ? 1 : 0));
            Preference.saveAddressList(this, saved);
        }
        onListChanged();
    }

    private void addPlace(String name) {
        // Blank input, already trimmed by the click handler, is ignored without a message.
        if (name.isEmpty()) {
            return;
        }
        try {
            List<android.location.Address> found = new Geocoder(this).getFromLocationName(name, 1);
            if (found == null || found.isEmpty()) {
                UtilsLib.showToast(this, getString(R.string.msg_place_not_found));
                return;
            }
            android.location.Address place = found.get(0);
            // Named locality,country when the geocoder gives a locality, so locality L and country
            // C give "L,C"; otherwise the typed text is used as the name.
            Address address = new Address(place.getLocality() != null ? place.getLocality() + "," + place.getCountryName() : name, false);
            address.setGeometry(new Geometry(new Location(place.getLatitude(), place.getLongitude())));
            ArrayList<Address> saved = Preference.getAddressList(this);
            saved.add(address);
            Preference.saveAddressList(this, saved);
            placeNameField.setText("");
            onListChanged();
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }
}
