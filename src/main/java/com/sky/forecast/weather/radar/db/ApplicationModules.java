/*
 * Combines two stores. The first is the address list built from preferences, with the current
 * location first and then the saved list. The second is an SQLite table of hourly forecasts keyed
 * by each address's formatted text. saveHourlyWeather replaces an address's rows from a forecast
 * reply, getCurrentHourlyWeather reads the row inside the current clock hour, and
 * clearOldDataOfHourlyWeather deletes earlier hours. Each call opens its own connection and closes
 * it before returning. Times are epoch seconds.
 */
package com.sky.forecast.weather.radar.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.Gson;
import com.sky.forecast.weather.radar.datamodel.location.Address;
import com.sky.forecast.weather.radar.freeweather.R;

import java.util.ArrayList;

/**
 * The addresses shown by the app and the store of their hourly weather.
 */
public class ApplicationModules {
    public static final String IS_NEED_UPDATE_CURRENT = "IS_NEED_UPDATE_CURRENT";
    private static final String TABLE = "hourly_weather";
    /**
     * The object holds no state of its own; the single instance only gives the instance methods a
     * shared receiver.
     */
    private static ApplicationModules instance;

    /**
     * One hour of a place's forecast, as the forecast server sends it (time in epoch seconds).
     */
    public static class HourlyWeather {
        public long time;
        public double temperature;
        public String summary;
    }

    /**
     * The Gson target for a forecast reply. Only its hourly array is read, and any other fields in
     * the JSON are ignored.
     */
    private static class Forecast {
        HourlyWeather[] hourly;
    }

    public static ApplicationModules getInstance() {
        if (instance == null) {
            instance = new ApplicationModules();
        }
        return instance;
    }

    public static Address getCurrentAddress(Context context) {
        // Returns null when no current address has ever been saved.
        return (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS", Address.class, context);
    }

    /**
     * The current location first (while it is on), then the saved addresses.
     */
    public static ArrayList<Address> getAddressList(Context context) {
        ArrayList<Address> addresses = new ArrayList<>();
        // A key that was never written reads as false here. BaseApplication writes true on first
        // run, so the current location starts on.
        if (new PreferenceHelper().getBooleanSPR("KEY_CURRENT_LOCATION", context)) {
            Address current = getCurrentAddress(context);
            if (current == null) {
                // This placeholder has a name but no geometry, so its page shows the name but
                // cannot fetch weather.
                current = new Address(context.getString(R.string.txt_current_location), false);
            }
            // The flag is set on every build, whether the entry came from preferences or is the
            // placeholder.
            current.isCurrentAddress = true;
            addresses.add(current);
        }
        addresses.addAll(Preference.getAddressList(context));
        return addresses;
    }

    private SQLiteDatabase open(Context context) {
        // A new helper on each call. onCreate creates the table on the first open, and version 1
        // with an empty onUpgrade leaves existing tables untouched.
        return new SQLiteOpenHelper(context.getApplicationContext(), "weather.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (address TEXT, time INTEGER, temperature REAL, summary TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
    }

    private static long currentHourStart() {
        // Integer division floors to the whole hour since the epoch. For example,
        // 1_700_003_700_000 ms becomes 1_700_003_700 s, divided by 3600 gives 472_223, and
        // multiplied back gives 1_700_002_800.
        return System.currentTimeMillis() / 1000 / 3600 * 3600;
    }

    /**
     * Replaces the stored hours of an address with those of a forecast reply.
     */
    public void saveHourlyWeather(Context context, String address, String forecastJson) {
        // The reply is parsed before the database opens, so malformed JSON throws before any rows
        // are deleted. A reply with no hourly array throws inside the transaction instead, and
        // endTransaction then rolls back the delete.
        Forecast forecast = new Gson().fromJson(forecastJson, Forecast.class);
        SQLiteDatabase db = open(context);
        try {
            db.beginTransaction();
            // The delete and the inserts share one transaction, so the old hours stay unless every
            // new hour is written and the transaction is marked successful.
            db.delete(TABLE, "address = ?", new String[]{address});
            for (HourlyWeather hour : forecast.hourly) {
                ContentValues values = new ContentValues();
                values.put("address", address);
                values.put("time", hour.time);
                values.put("temperature", hour.temperature);
                values.put("summary", hour.summary);
                db.insert(TABLE, null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    /**
     * The stored hour that is going on now for an address, or null.
     */
    public HourlyWeather getCurrentHourlyWeather(Context context, String address) {
        long hourStart = currentHourStart();
        SQLiteDatabase db = open(context);
        try (Cursor cursor = db.query(TABLE, new String[]{"time", "temperature", "summary"},
                "address = ? AND time >= ? AND time < ?",
                new String[]{address, String.valueOf(hourStart), String.valueOf(hourStart + 3600)},
                null, null, "time DESC", "1")) {
            if (!cursor.moveToFirst()) {
                return null;
            }
            HourlyWeather hour = new HourlyWeather();
            hour.time = cursor.getLong(0);
            hour.temperature = cursor.getDouble(1);
            hour.summary = cursor.getString(2);
            return hour;
        } finally {
            // try-with-resources closes the cursor first, and this finally then closes the
            // database.
            db.close();
        }
    }

    /**
     * Deletes the rows of hours already past.
     */
    public void clearOldDataOfHourlyWeather(Context context) {
        SQLiteDatabase db = open(context);
        // Only rows before the start of the current hour go, for every address, so the row for the
        // hour now running stays readable.
        db.delete(TABLE, "time < ?", new String[]{String.valueOf(currentHourStart())});
        db.close();
    }
}
