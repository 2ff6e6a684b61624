package j2

import android.content.ComponentCallbacks2
import android.content.Context
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

/** App-level caches beside Picasso's, emptied under memory pressure. */
object MemoryTrimmer {
    val primaryCache = ConcurrentHashMap<String, Any>()
    val secondaryCache = ConcurrentHashMap<String, Any>()
    val auxiliaryCache = ConcurrentHashMap<String, Any>()
    /** Whether the caches hold loaded data; cleared with them. */
    val cacheLoaded = AtomicBoolean(false)

    /** In the background the auxiliary cache goes; from TRIM_MEMORY_MODERATE on, all three. */
    fun trim(context: Context, level: Int) {
        if (level >= ComponentCallbacks2.TRIM_MEMORY_BACKGROUND) auxiliaryCache.clear()
        if (level >= ComponentCallbacks2.TRIM_MEMORY_MODERATE) {
            primaryCache.clear()
            secondaryCache.clear()
            cacheLoaded.set(false)
        }
    }
}
