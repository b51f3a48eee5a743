package com.hearst.magnumapi.network.model.config

import java.io.Serializable

/**
 * Every property has a default, so the class gets a no-argument constructor and fields missing
 * from the JSON keep these defaults when Gson reads it.
 */
data class AppConfig(
    val push_homescreen_coid: Long = 0,
    val default_zipcode: String? = null,
    val alerts_standard: List<AlertsStandardItem?>? = null,
    val connect_privacy_url: String? = null,
    val connect_terms_url: String? = null,
    val menu: List<MenuItem>? = null,
    /** The lowest version code still supported; older versions show the sunset screen. */
    val min_supported_version: Long = 0
)

/**
 * Serializable, so a menu item can be put into an Intent extra or a Bundle as it is.
 */
data class MenuItem(
    val type: MenuType? = null,
    val text: String? = null,
    val ad_tag: String? = null,
    val endpoint: String? = null,
    val coid: Long? = null,
    val deeplink: String? = null
) : Serializable

/**
 * Entry names must match the JSON strings exactly; renaming one breaks parsing, and an unknown
 * type reads as null.
 */
@Suppress("EnumEntryName")
enum class MenuType { search, feed, settings, alerts, closings, content, alerts_custom, ccpa, webview }

data class AlertsStandardItem(
    val attribute: String? = null,
    val name: String? = null,
    val auto_join: Boolean = false
) {
    /** An alert without a Braze attribute cannot be subscribed to. */
    val isValidAlert: Boolean
        get() = !attribute.isNullOrEmpty()

    companion object {
        /** The same alert is the same Braze attribute, whatever its name or auto_join. */
        fun isSameAlert(a: AlertsStandardItem, b: AlertsStandardItem): Boolean = a.attribute == b.attribute
    }
}
