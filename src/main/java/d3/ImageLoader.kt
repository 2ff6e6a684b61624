package d3

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Shader
import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.squareup.picasso.Callback
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.Picasso
import com.squareup.picasso.Transformation
import j2.AppHolder

enum class OkPriority { HIGH, NORMAL }

/**
 * The app's one image loader over the shared Picasso (AppHolder). It also stands behind
 * `f0_2.e()`, `ImageManager.loader()`, `ImageLoaderHolder.get()` and `AppHolder.getImageLoader()`,
 * so it carries the short names those callers use.
 */
object ImageLoader {
    fun instance() = this
    fun getInstance() = this
    fun load(url: String?) = Request(url)
    fun f(url: String?) = Request(url)

    /** Cancels the view's pending load, so a recycled view gets no stale image. */
    fun clear(view: ImageView) = AppHolder.current().cancelRequest(view)
    fun b(view: ImageView) = clear(view)

    /** Options collected until [into]; a blank URL shows the error image (or the placeholder). */
    class Request(private val url: String?) {
        /** Size, priority and stable key. */
        val b = Options()
        /** No fade-in. */
        var c = false
        /** Whether a placeholder is shown while loading. */
        var d = true
        /** Placeholder resource. */
        var e = 0
        /** Placeholder drawable. */
        var g: Drawable? = null
        var noFade by this::c
        private var errorRes = 0
        private var group: String? = null
        private var config: Bitmap.Config? = null
        private var crop = false
        private var skipMemory = false
        private val transforms = ArrayList<Transformation>()

        fun placeholder(res: Int) = apply { e = res }
        fun i(res: Int) = placeholder(res)
        fun error(res: Int) = apply { errorRes = res }
        fun d(res: Int) = error(res)
        fun transform(t: Transformation) = apply { transforms += t }
        fun k(t: Transformation) = transform(t)
        fun circleCrop() = transform(CircleCrop())
        /** Centre crop to the size set, or to the view's size when none is. */
        fun a() = apply { crop = true }
        fun j(tag: String) = apply { group = tag }
        /** RGB_565 bitmaps. */
        fun b() = format(Bitmap.Config.RGB_565)
        fun format(config: Bitmap.Config) = apply { this.config = config }
        fun priority(p: OkPriority) = apply { b.priority = Picasso.Priority.valueOf(p.name) }
        /** The group key under which requests are paused and resumed (AppHolder's dispatcher). */
        fun cacheKey(key: String) = j(key)
        /** The item's own key: the memory-cache key in place of the URL. */
        fun tag(key: String) = apply { b.b = key }
        /** Centre crop to [width] x [height]. */
        fun commit(width: Int, height: Int) = apply { b.b(width, height); crop = true }
        /** Loads afresh instead of from the memory cache. */
        fun clearCache() = apply { skipMemory = true }
        fun prepare() = this

        fun into(view: ImageView) = into(view, null)
        fun g(view: ImageView, callback: Callback?) = into(view, callback)

        fun into(view: ImageView, callback: Callback?) {
            val rc = AppHolder.current().load(url?.ifBlank { null })
            if (!d) rc.noPlaceholder() else {
                if (e != 0) rc.placeholder(e)
                g?.let { rc.placeholder(it) }
            }
            if (errorRes != 0) rc.error(errorRes)
            group?.let { rc.tag(it) }
            b.b?.let { rc.stableKey(it) }
            b.priority?.let { rc.priority(it) }
            config?.let { rc.config(it) }
            if (b.width > 0 || b.height > 0) rc.resize(b.width, b.height) else if (crop) rc.fit()
            if (crop) rc.centerCrop()
            if (transforms.isNotEmpty()) rc.transform(transforms)
            if (skipMemory) rc.memoryPolicy(MemoryPolicy.NO_CACHE)
            if (c) rc.noFade()
            rc.into(view, callback)
        }
    }

    class Options {
        var priority: Picasso.Priority? = null
        /** Stable key. */
        var b: String? = null
        var width = 0
        var height = 0

        /** Priority level: 1 low, 2 normal, 3 high. */
        fun a(level: Int) { priority = Picasso.Priority.values()[(level - 1).coerceIn(0, 2)] }
        fun b(width: Int, height: Int) { this.width = width; this.height = height }
    }
}

/** Hands on to [ImageLoader]. */
object f0_2 {
    fun e() = ImageLoader
}

/** Crops to a centred circle; every circle and avatar transform of the app is this one. */
open class CircleCrop : Transformation {
    override fun key() = "circle"

    override fun transform(source: Bitmap): Bitmap {
        val size = minOf(source.width, source.height)
        val out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val shader = BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        shader.setLocalMatrix(Matrix().apply { setTranslate((size - source.width) / 2f, (size - source.height) / 2f) })
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.shader = shader }
        Canvas(out).drawCircle(size / 2f, size / 2f, size / 2f, paint)
        source.recycle()
        return out
    }
}
