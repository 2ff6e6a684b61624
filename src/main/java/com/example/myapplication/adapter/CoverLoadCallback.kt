package com.example.myapplication.adapter

import android.util.Log
import com.squareup.picasso.Callback
import d3.ImageLoader
import model.Comic

/**
 * Outcome of one cover load of [ComicAdapter]: a shown cover's id goes into displayedIds; a failed one
 * is logged with its URL and leaves the error image (the holder and loader are those of the request).
 */
class CoverLoadCallback(
    private val adapter: ComicAdapter,
    private val comic: Comic,
    loader: ImageLoader,
    private val url: String,
    holder: ComicAdapter.ComicViewHolder
) : Callback {
    override fun onSuccess() {
        adapter.displayedIds.add(comic.id)
    }

    override fun onError(e: Exception) {
        adapter.displayedIds.remove(comic.id)
        Log.w("ComicAdapter", "封面加载失败: $url", e)
    }
}
