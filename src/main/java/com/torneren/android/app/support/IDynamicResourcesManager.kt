package com.torneren.android.app.support

import android.content.Context
import java.io.File

interface IDynamicResourcesManager<T> {
    fun clearAllInvalidResources()
}

/**
 * Images downloaded at run time, kept in the cache folder; an image older than [maxAgeMs] is no longer valid.
 */
class DynamicImagesManager(context: Context, private val maxAgeMs: Long = 24 * 60 * 60 * 1000L) : IDynamicResourcesManager<String> {

    val folder = File(context.cacheDir, "dynamic_images")

    override fun clearAllInvalidResources() {
        val now = System.currentTimeMillis()
        // listFiles() is null while the folder does not exist, so nothing is deleted then. With
        // the default, a file unmodified for over 24 h is removed.
        folder.listFiles()?.filter { now - it.lastModified() > maxAgeMs }?.forEach { it.delete() }
    }
}
