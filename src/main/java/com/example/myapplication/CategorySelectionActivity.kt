/*
 * Shows one server list as plain rows and returns the tapped row to the caller. The tags flag is
 * fixed by the constructor argument a subclass passes. It picks both the title and which of the
 * two lists from a single loadCategories answer is shown. A tap sets RESULT_OK with the item's id
 * and name and closes the screen.
 */
package com.example.myapplication

import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.bd.tool.R
import h2.ComicApiService

/**
 * Picks a category from the server's list and returns its "id" and "name" (request 1 of
 * PublishNewComicActivity); [TagSelectionActivity] picks a tag the same way.
 */
open class CategorySelectionActivity(private val tags: Boolean = false) : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_selection_list)
        findViewById<TextView>(R.id.tv_title).text = if (tags) "选择标签" else "选择分类"
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
        val list = findViewById<ListView>(R.id.lv_items)
        // Both lists arrive in one answer. A failure only shows a toast, so the list stays empty
        // and the screen stays open.
        ComicApiService().loadCategories({ categories, tagList ->
            val items = if (tags) tagList else categories
            list.adapter = ArrayAdapter(this, R.layout.item_chapter, items.map { it.name })
            list.setOnItemClickListener { _, _, position, _ ->
                setResult(RESULT_OK, Intent().putExtra("id", items[position].id).putExtra("name", items[position].name))
                finish()
            }
        }, { e -> Toast.makeText(this, "加载失败: ${e.message}", Toast.LENGTH_SHORT).show() })
    }
}
