/*
 * Streams one HTTP GET through a fresh ComicApiService client into a file and posts progress only
 * when the whole percent changes. start() enqueues the call, and OkHttp then calls onFailure or
 * onResponse off the main thread. Each callback is posted to the main looper through post(), which
 * drops it once the call is canceled.
 */
package j2

import android.os.Handler
import android.os.Looper
import h2.ComicApiService
import java.io.File
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response

/**
 * Downloads [url] into [file]; [onProgress] (percent), [onDone] and [onError] run on the main thread.
 * After [cancel] none of them runs any more.
 */
class DownloadTask(
    private val url: String,
    private val file: File,
    private val onProgress: (Int) -> Unit,
    private val onDone: (File) -> Unit,
    private val onError: (String) -> Unit
) : Callback {
    private val main = Handler(Looper.getMainLooper())
    @Volatile
    private var call: Call? = null

    fun start(): DownloadTask = apply {
        call = ComicApiService().client.newCall(Request.Builder().url(url).build()).also { it.enqueue(this) }
    }

    fun cancel() {
        call?.cancel()
    }

    private fun post(block: () -> Unit) {
        // The cancel check runs when the block is dequeued, not when it is posted, so updates
        // already queued before cancel() are dropped too.
        main.post { if (call?.isCanceled() == false) block() }
    }

    override fun onFailure(call: Call, e: IOException) = post { onError(e.message ?: "下载失败") }

    override fun onResponse(call: Call, response: Response) {
        try {
            response.use { r ->
                if (!r.isSuccessful) throw IOException("服务器错误: ${r.code}")
                val body = r.body ?: throw IOException("下载失败")
                val total = body.contentLength()
                var done = 0L
                var shown = -1
                body.byteStream().use { input ->
                    file.outputStream().use { out ->
                        val buf = ByteArray(8192)
                        while (true) {
                            val n = input.read(buf)
                            if (n < 0) break
                            out.write(buf, 0, n)
                            done += n
                            // With an unknown length (contentLength -1) percent stays 0, so only
                            // one progress update is posted. For example, 4096 of 8192 bytes gives
                            // 50.
                            val percent = if (total > 0) (done * 100 / total).toInt() else 0
                            if (percent != shown) {
                                shown = percent
                                post { onProgress(percent) }
                            }
                        }
                    }
                }
            }
            post { onDone(file) }
        } catch (e: IOException) {
            // A bad status or a read or write error goes through onFailure, so it reaches onError
            // the same way a transport failure does.
            onFailure(call, e)
        }
    }
}
