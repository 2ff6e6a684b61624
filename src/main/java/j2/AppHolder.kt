package j2

import android.content.ComponentCallbacks2
import android.os.Handler
import android.os.Looper
import com.squareup.picasso.LruCache
import com.squareup.picasso.Picasso
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import okhttp3.Cache

/** Process-wide image state: the shared Picasso (built in MainApplication), its caches and threads. */
object AppHolder {
    @Volatile var picasso: Picasso? = null
    var memoryCache: LruCache? = null
    var diskCache: Cache? = null
    /** Picasso's decode and download threads (daemon, so they never hold the process open). */
    var executor: ExecutorService? = Executors.newFixedThreadPool(3) { r -> Thread(r, "picasso-worker").apply { isDaemon = true } }
    val dispatcher = Dispatcher()

    /** The shared Picasso, or Picasso's own singleton before MainApplication built one. */
    fun current(): Picasso = picasso ?: Picasso.get()

    fun clearAll() {
        memoryCache?.clear()
    }

    /** Picasso's cache can only be emptied whole: done once the UI is hidden or memory is lower still. */
    fun trim(level: Int) {
        if (level >= ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) clearAll()
    }

    /** Cancels the image requests filed under [tag]. */
    fun release(tag: String) = current().cancelTag(tag)

    class Dispatcher {
        /** Message 11 pauses and 12 resumes the image requests whose tag is the message's obj. */
        val handler: Handler by lazy {
            Handler(Looper.getMainLooper()) { msg ->
                when (msg.what) {
                    11 -> current().pauseTag(msg.obj)
                    12 -> current().resumeTag(msg.obj)
                }
                true
            }
        }
    }
}
