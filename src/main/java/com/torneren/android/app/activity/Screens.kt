package com.torneren.android.app.activity

import com.torneren.android.app.application.HTVActivity

// The screens that Navigator opens; each reads what it shows from its intent's extras.
class MainActivity : HTVActivity()
class UtilityMapActivity : HTVActivity()
class SevereWeatherAlertsActivity : HTVActivity()
class InteractiveRadarActivity : HTVActivity()
class WeatherAlertsActivity : HTVActivity()
class SearchActivity : HTVActivity()
class WeatherActivity : HTVActivity()
class FeedActivity : HTVActivity()
class SettingsActivity : HTVActivity()
class ClosingsActivity : HTVActivity()
class ArticleDetailActivity : HTVActivity()
class PushCustomizeActivity : HTVActivity()

/**
 * Adding an entry to Type makes every exhaustive when over it fail to compile until handled.
 */
class HtvWebViewActivity : HTVActivity() {
    enum class Type { URL }
}
