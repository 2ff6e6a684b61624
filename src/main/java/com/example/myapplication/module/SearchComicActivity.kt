/*
 * Searches comics by keyword and returns the chosen one to the caller: the result list uses a
 * horizontal ComicAdapter whose item callback sets the result and closes the screen, while the
 * editor action runs a ComicApiService search whose results replace the adapter's contents.
 * RelatedWorkSelectionActivity reuses it unchanged.
 */
package com.example.myapplication.module

import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bd.tool.R
import com.example.myapplication.adapter.ComicAdapter
import h2.ComicApiService

/**
 * Picks a comic: the keyword typed is searched on the IME action, and the tapped result is handed
 * back (RESULT_OK) as the extras comic_id, comic_name, comic_author and comic_cover.
 */
open class SearchComicActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_search_comic)
        findViewById<android.view.View>(R.id.back_button).setOnClickListener { finish() }
        val adapter = ComicAdapter(mutableListOf(), isHorizontal = true) { comic ->
            setResult(RESULT_OK, Intent().putExtra("comic_id", comic.id).putExtra("comic_name", comic.title)
                .putExtra("comic_author", comic.author).putExtra("comic_cover", comic.coverUrl))
            finish()
        }
        findViewById<RecyclerView>(R.id.search_recycler_view).apply {
            layoutManager = LinearLayoutManager(this@SearchComicActivity)
            this.adapter = adapter
        }
        val input = findViewById<EditText>(R.id.search_edit_text)
        input.setOnEditorActionListener { _, _, _ ->
            val keyword = input.text.toString().trim()
            // A blank or whitespace-only keyword sends no request; each search creates a new
            // ComicApiService.
            if (keyword.isNotEmpty()) ComicApiService().searchComics(keyword, { comics ->
                if (comics.isEmpty()) Toast.makeText(this, "未找到相关作品", Toast.LENGTH_SHORT).show()
                // An empty result still replaces the list, so earlier results are cleared along
                // with the "not found" toast.
                adapter.replaceComics(comics)
            }) { Toast.makeText(this, "搜索失败: $it", Toast.LENGTH_SHORT).show() }
            // Returning true consumes every editor action, whether or not a search started.
            true
        }
    }
}
