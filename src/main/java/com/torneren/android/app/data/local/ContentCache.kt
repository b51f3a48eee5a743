package com.torneren.android.app.data.local

/**
 * Keeps at most [size] entries, each for [ttlMs] milliseconds; the least recently used goes first.
 */
class ContentCache(private val size: Int, private val ttlMs: Long) {

    /**
     * Access order (true) moves an entry to the end on every get, so the eldest entry is the least
     * recently used.
     */
    private val entries = object : LinkedHashMap<String, Pair<Long, Any>>(size, 0.75f, true) {
        // this.size is the map's current size; the bare size is the limit passed to the
        // constructor.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Pair<Long, Any>>?) = this.size > size
    }

    @Synchronized
    fun get(key: String): Any? {
        val (time, value) = entries[key] ?: return null
        // Expired entries are only removed when read; until then they still count toward the size
        // limit.
        if (System.currentTimeMillis() - time < ttlMs) return value
        entries.remove(key)
        return null
    }

    @Synchronized
    fun put(key: String, value: Any) {
        entries[key] = System.currentTimeMillis() to value
    }
}
