/*
 * Binds a list of reading-history entries to rows and reports row taps to the caller's callback.
 * Each row shows a cover, the title, the last chapter, read progress and the last-read time. The
 * click listener looks the tapped entry up in the same list that onBindViewHolder and getItemCount
 * read, so that list must only change together with an adapter notification. Cover strings are
 * first cleaned into a URL and then loaded with Picasso, with the launcher icon as the fallback.
 */
package com.example.myapplication.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bd.tool.R
import com.squareup.picasso.Picasso
import g2.ReadingHistoryItem

class ReadingHistoryAdapter(
    private val readingHistoryItems: List<ReadingHistoryItem>,
    private val onItemClick: (ReadingHistoryItem) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    inner class ReadingHistoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val coverImage: ImageView = itemView.findViewById(R.id.iv_comic_cover)
        val comicName: TextView = itemView.findViewById(R.id.tv_comic_name)
        val chapterName: TextView = itemView.findViewById(R.id.tv_chapter_name)
        val progressBar: ProgressBar = itemView.findViewById(R.id.pb_read_progress)
        val progressPercent: TextView = itemView.findViewById(R.id.tv_progress_percent)
        val lastReadTime: TextView = itemView.findViewById(R.id.tv_last_read_time)

        init {
            itemView.setOnClickListener {
                // The position is read when the tap happens, not when the row is bound, so a
                // reused row reports the entry it currently shows. NO_POSITION, for a row being
                // removed or not yet laid out, is ignored.
                val position = adapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    onItemClick(readingHistoryItems[position])
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_reading_history, parent, false)
        return ReadingHistoryViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder only ever creates ReadingHistoryViewHolder.
        val viewHolder = holder as ReadingHistoryViewHolder
        val progressPercent = viewHolder.progressPercent
        val coverImage = viewHolder.coverImage
        val item = readingHistoryItems[position]

        // 设置封面
        val cover = item.cover
        val progress = item.progress
        // An empty cover skips loading and shows the launcher icon directly. A whitespace-only
        // cover is not empty, so it goes through the cleanup below.
        if (cover.length > 0) {
            var coverUrl = item.cover.trim()
            // HTML entities are unescaped before matching, so quotes encoded inside an image(...)
            // expression become real characters that the regex can stop at.
            coverUrl = coverUrl.replace("&lt;", "<")
            coverUrl = coverUrl.replace("&gt;", ">")
            coverUrl = coverUrl.replace("&quot;", "\"")
            coverUrl = coverUrl.replace("&apos;", "'")
            val imageMatch = Regex("(?i)image\\([^,]+,(https?://[^,\\s\"']+)\\)").find(coverUrl)
            if (imageMatch != null) {
                coverUrl = imageMatch.groupValues[1]
            } else {
                val urlMatch = Regex("(https?://[^,\\s]+)").find(coverUrl)
                if (urlMatch != null) {
                    coverUrl = urlMatch.groupValues[1]
                }
            }
            var url = coverUrl.replace(",", "").trim()
            if (!url.startsWith("http")) {
                url = "https://$url"
            }
            // The placeholder and error image are set on the same request before into() starts the
            // load, so both apply to it. No callback is passed.
            val request = Picasso.get().load(url)
            request.placeholder(R.mipmap.ic_launcher)
            request.error(R.mipmap.ic_launcher)
            request.into(coverImage, null)
        } else {
            coverImage.setImageResource(R.mipmap.ic_launcher)
        }

        // 设置漫画名
        viewHolder.comicName.text = item.comicName

        // 设置章节名
        viewHolder.chapterName.text = "最近阅读: ${item.chapterName}"

        // 设置进度条
        viewHolder.progressBar.progress = progress

        // 设置进度百分比
        if (progress > 0) {
            // A progress of 0 or below leaves the label blank, while the bar above still receives
            // the raw value. A progress of 45 shows "45%".
            progressPercent.text = "${progress}%"
        } else {
            progressPercent.text = ""
        }

        // 设置最后阅读时间
        viewHolder.lastReadTime.text = item.lastReadTime
    }

    override fun getItemCount(): Int {
        return readingHistoryItems.size
    }
}
