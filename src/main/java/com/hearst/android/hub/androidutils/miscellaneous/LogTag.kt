/*
 * Shared log tag string, for tagging this code's log output.
 */
package com.hearst.android.hub.androidutils.miscellaneous

const val LOG_TAG = "HubLog"
