package g0

import com.squareup.picasso.Cache
import com.squareup.picasso.LruCache

/** Picasso's memory cache of decoded bitmaps, at most [maxSize] bytes. */
class LruMemoryCache(maxSize: Int) : Cache by LruCache(maxSize)
