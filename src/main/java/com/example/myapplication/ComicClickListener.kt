/*
 * Opens ComicDetailActivity for the tapped comic, passing its id in the "comic_id" extra, which
 * the detail screen reads first.
 */
package com.example.myapplication

import android.content.Intent
import model.Comic

/** Opens the tapped ranked comic's page. */
class ComicClickListener(private val activity: RankingActivity) {
    fun onComicClick(comic: Comic) {
        activity.startActivity(Intent(activity, ComicDetailActivity::class.java).putExtra("comic_id", comic.id))
    }
}
