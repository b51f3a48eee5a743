/*
 * Contract for setting the Braze user's geohash from a location, which may be null.
 */
package com.torneren.android.app.application

import android.location.Location

interface BrazeGeoHashSetter {
    fun setBrazeUserGeoHash(location: Location?)
}
