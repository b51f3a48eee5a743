/*
 * Holds the screen density, width and height for the whole process. Each starts at zero, and
 * isInitialized starts at false. The size setters never set isInitialized themselves.
 */
package com.torneren.android.app.support

/** The screen's size, for converting dp. */
object DataContext {
    var density = 0f
        private set
    var width = 0
        private set
    var height = 0
        private set
    var isInitialized = false
        private set

    fun setScreenDensity(value: Float) { density = value }
    fun setScreenWidth(value: Int) { width = value }
    fun setScreenHeight(value: Int) { height = value }
    fun setInitialized(value: Boolean) { isInitialized = value }
}
