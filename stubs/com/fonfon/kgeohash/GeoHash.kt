// Stand-in for the kgeohash library, which no registry here serves: a working geohash encoder.
package com.fonfon.kgeohash

import android.location.Location

/** The geohash of [location] in [charsCount] base-32 characters. */
class GeoHash(location: Location, charsCount: Int) {
    private val hash: String

    init {
        val latRange = doubleArrayOf(-90.0, 90.0)
        val lngRange = doubleArrayOf(-180.0, 180.0)
        val sb = StringBuilder()
        var bit = 0
        var char = 0
        var even = true
        while (sb.length < charsCount) {
            val range = if (even) lngRange else latRange
            val value = if (even) location.longitude else location.latitude
            val mid = (range[0] + range[1]) / 2
            char = char shl 1
            if (value >= mid) { char = char or 1; range[0] = mid } else range[1] = mid
            even = !even
            if (++bit == 5) {
                sb.append(BASE32[char])
                bit = 0
                char = 0
            }
        }
        hash = sb.toString()
    }

    override fun toString() = hash

    private companion object {
        const val BASE32 = "0123456789bcdefghjkmnpqrstuvwxyz"
    }
}
