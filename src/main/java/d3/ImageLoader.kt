package d3

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Shader
import android.widget.ImageView
import com.squareup.picasso.Callback
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.Picasso
import com.squareup.picasso.Transformation
import j2.AppHolder

/** The app's one image loader over the shared Picasso (AppHolder). */
object ImageLoader {
    fun load(url: String?) = Request(url)

    /** Cancels the view's pending load, so a recycled view gets no stale image. */
    fun clear(view: ImageView) = AppHolder.current().cancelRequest(view)

    /** Options collected until [into]; a blank URL shows the error image (or the placeholder). */
    class Request(private val url: String?) {
        /** No fade-in. */
        var noFade = false
        private var showPlaceholder = true
        private var placeholderRes = 0
        private var errorRes = 0
        private var group: String? = null
        private var stableKey: String? = null
        private var priority: Picasso.Priority? = null
        private var config: Bitmap.Config? = null
        private var width = 0
        private var height = 0
        private var crop = false
        private var skipMemory = false
        private val transforms = ArrayList<Transformation>()

        fun placeholder(res: Int) = apply { placeholderRes = res }
        /** No placeholder while loading; throws IllegalStateException when one is already set. */
        fun noPlaceholder() = apply {
            check(placeholderRes == 0) { "Placeholder resource already set." }
            showPlaceholder = false
        }
        fun error(res: Int) = apply { errorRes = res }
        fun transform(t: Transformation) = apply { transforms += t }
        fun circleCrop() = transform(CircleCrop())
        /** Centre crop to the size set, or to the view's size when none is. */
        fun centerCrop() = apply { crop = true }
        fun format(config: Bitmap.Config) = apply { this.config = config }
        fun priority(priority: Picasso.Priority) = apply { this.priority = priority }
        /** The group under which requests are paused and resumed (AppHolder's dispatcher). */
        fun tag(tag: String) = apply { group = tag }
        /** The item's own key: the memory-cache key in place of the URL. */
        fun stableKey(key: String) = apply { stableKey = key }
        fun resize(width: Int, height: Int) = apply { this.width = width; this.height = height }
        /** Loads afresh instead of from the memory cache. */
        fun skipMemoryCache() = apply { skipMemory = true }

        fun into(view: ImageView) = into(view, null)

        fun into(view: ImageView, callback: Callback?) {
            val rc = AppHolder.current().load(url?.ifBlank { null })
            if (!showPlaceholder) rc.noPlaceholder() else if (placeholderRes != 0) rc.placeholder(placeholderRes)
            if (errorRes != 0) rc.error(errorRes)
            group?.let { rc.tag(it) }
            stableKey?.let { rc.stableKey(it) }
            priority?.let { rc.priority(it) }
            config?.let { rc.config(it) }
            if (width > 0 || height > 0) rc.resize(width, height) else if (crop) rc.fit()
            if (crop) rc.centerCrop()
            if (transforms.isNotEmpty()) rc.transform(transforms)
            if (skipMemory) rc.memoryPolicy(MemoryPolicy.NO_CACHE)
            if (noFade) rc.noFade()
            rc.into(view, callback)
        }
    }
}

/** Crops to a centred circle; every circle and avatar transform of the app is this one. */
class CircleCrop : Transformation {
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
