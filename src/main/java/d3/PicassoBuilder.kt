package d3

import android.content.Context
import android.graphics.Bitmap
import com.squareup.picasso.Cache
import com.squareup.picasso.Downloader
import com.squareup.picasso.OkHttp3Downloader
import com.squareup.picasso.Picasso
import java.util.concurrent.ExecutorService
import okhttp3.OkHttpClient

/** Collects the shared Picasso's parts; slots left null keep Picasso's defaults. */
class PicassoBuilder(private val context: Context) {
    var memoryCache: Cache? = null
    var downloader: Downloader? = null
    var executorService: ExecutorService? = null
    var bitmapConfig: Bitmap.Config? = null

    fun build(): Picasso = Picasso.Builder(context).apply {
        memoryCache?.let { memoryCache(it) }
        downloader?.let { downloader(it) }
        executorService?.let { executor(it) }
        bitmapConfig?.let { defaultBitmapConfig(it) }
    }.build()
}

/** Picasso's downloads over the given OkHttp client (and so its disk cache). */
class OkHttpDownloader(client: OkHttpClient) : Downloader by OkHttp3Downloader(client)
