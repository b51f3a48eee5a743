package com.torneren.android.app.feature_sunset

import com.torneren.android.app.application.HTVActivity

/** Shown when this app version is no longer supported. */
class SunsetActivity : HTVActivity()
