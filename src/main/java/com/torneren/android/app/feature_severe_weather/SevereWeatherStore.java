/*
 * Persists severe-weather settings in a private preferences file. It keeps an on/off flag for each
 * of three services. For two of them it also keeps the latitude and longitude their registration
 * was made for. Each setter writes through apply, so a getter called right after sees the new
 * value.
 */
package com.torneren.android.app.feature_severe_weather;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's severe weather services and the points their TWC registrations were made for.
 */
public class SevereWeatherStore {
    private static final String FOLLOW_ME = "follow_me_enabled";
    private static final String STORM_APPROACHING = "storm_approaching_enabled";
    private static final String LIGHTNING_NEARBY = "lightning_nearby_enabled";
    private static final String STORM_LAT = "storm_approaching_lat";
    private static final String STORM_LNG = "storm_approaching_lng";
    private static final String LIGHTNING_LAT = "lightning_nearby_lat";
    private static final String LIGHTNING_LNG = "lightning_nearby_lng";

    private final SharedPreferences prefs;

    public SevereWeatherStore(Context context) {
        // Uses its own "severe_weather" file, separate from SharedPrefsUtils.prefs.
        prefs = context.getSharedPreferences("severe_weather", Context.MODE_PRIVATE);
    }

    /**
     * Every flag reads false until set.
     */
    public boolean isFollowMeEnabled() { return prefs.getBoolean(FOLLOW_ME, false); }
    public void setFollowMeEnabled(boolean enabled) { prefs.edit().putBoolean(FOLLOW_ME, enabled).apply(); }

    public boolean isStormApproachingEnabled() { return prefs.getBoolean(STORM_APPROACHING, false); }
    public void setStormApproachingEnabled(boolean enabled) { prefs.edit().putBoolean(STORM_APPROACHING, enabled).apply(); }

    public boolean isLightningNearbyEnabled() { return prefs.getBoolean(LIGHTNING_NEARBY, false); }
    public void setLightningNearbyEnabled(boolean enabled) { prefs.edit().putBoolean(LIGHTNING_NEARBY, enabled).apply(); }

    /**
     * Reads 0f when nothing is stored, the same value as a point stored at 0.
     */
    public float getSavedStormApproachingLatitude() { return prefs.getFloat(STORM_LAT, 0f); }
    public float getSavedStormApproachingLongitude() { return prefs.getFloat(STORM_LNG, 0f); }
    public void setSavedStormApproachingLocation(double latitude, double longitude) {
        // Kept as float, so precision drops; for example -74.0059731 comes back as about
        // -74.00597. Both coordinates go in one edit, so a reader never sees one new and one old.
        prefs.edit().putFloat(STORM_LAT, (float) latitude).putFloat(STORM_LNG, (float) longitude).apply();
    }

    public float getSavedLightningNearbyLatitude() { return prefs.getFloat(LIGHTNING_LAT, 0f); }
    public float getSavedLightningNearbyLongitude() { return prefs.getFloat(LIGHTNING_LNG, 0f); }
    public void setSavedLightningNearbyLocation(double latitude, double longitude) {
        // Same float narrowing and single edit as the storm-approaching location.
        prefs.edit().putFloat(LIGHTNING_LAT, (float) latitude).putFloat(LIGHTNING_LNG, (float) longitude).apply();
    }
}
