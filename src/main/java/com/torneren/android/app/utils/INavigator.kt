/*
 * Contract for opening the version-sunset screen; Navigator implements it.
 */
package com.torneren.android.app.utils

import android.content.Context

interface INavigator {
    fun startVersionSunsetActivity(context: Context)
}
