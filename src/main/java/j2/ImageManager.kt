package j2

import d3.ImageLoader

object ImageManager {
    fun loader() = ImageLoader
}
