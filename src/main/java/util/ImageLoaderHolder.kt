package util

import d3.ImageLoader

object ImageLoaderHolder {
    fun get() = ImageLoader
}
