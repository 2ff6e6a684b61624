/*
 * Takes comic_id and comic_name from the launching intent, shows the name as the page title, and
 * asks ComicApiService.getChapters for the chapters only when the id is non-empty. Loaded chapters
 * replace the adapter's initially empty list. A failure shows the message in errorText and as a
 * toast. Both callbacks hide the progress bar through runOnUiThread.
 */
package com.example.myapplication

import android.os.Bundle
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import h2.ComicApiService
import com.bd.tool.R
import com.example.myapplication.adapter.ChapterAdapter

/**
 * Lists the chapters of the comic named by the "comic_id" and "comic_name" extras. Tapping a
 * chapter opens ChapterReadActivity.
 */
class ComicCatalogActivity : AppCompatActivity() {
    
    private lateinit var backButton: ImageView
    private lateinit var titleTextView: TextView
    private lateinit var chaptersRecyclerView: RecyclerView
    private lateinit var chaptersTitle: TextView
    private lateinit var loadingProgress: ProgressBar
    private lateinit var errorText: TextView
    
    /**
     * Missing extras become empty strings, so these lateinit fields are always set before use.
     */
    private lateinit var comicId: String
    private lateinit var comicName: String
    
    private lateinit var comicApiService: ComicApiService
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_comic_catalog)
        
        // 隐藏ActionBar
        supportActionBar?.hide()
        
        // 初始化API服务
        comicApiService = ComicApiService()
        
        // 初始化视图
        backButton = findViewById(R.id.back_button)
        titleTextView = findViewById(R.id.page_title)
        chaptersRecyclerView = findViewById(R.id.chapters_recycler_view)
        chaptersTitle = findViewById(R.id.chapters_title)
        loadingProgress = findViewById(R.id.loading_progress)
        errorText = findViewById(R.id.error_text)
        
        // 返回按钮点击事件
        backButton.setOnClickListener {
            finish()
        }
        
        // 获取传递的参数
        comicId = intent.getStringExtra("comic_id") ?: ""
        comicName = intent.getStringExtra("comic_name") ?: ""
        intent.getStringExtra("comic_cover")
        
        // 设置标题
        titleTextView.text = comicName
        
        // 初始化章节列表
        chaptersRecyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        // The adapter starts empty and is filled by updateChapters when the request returns. A
        // tapped chapter opens the reader with this comic's id and name plus the chapter's chapId
        // and chapName.
        val chapterAdapter = ChapterAdapter(emptyList(), "") { chapter ->
            val intent = android.content.Intent(this, ChapterReadActivity::class.java).apply {
                putExtra("comic_id", comicId)
                putExtra("comicName", comicName)
                putExtra("chapter_id", chapter.chapId)
                putExtra("chapter_name", chapter.chapName)
                putExtra("chapterImageUrl", "")
                // From this screen the image URL extra is always empty and the index is always 0.
                putExtra("chapterIndex", 0)
            }
            startActivity(intent)
        }
        chaptersRecyclerView.adapter = chapterAdapter
        
        // 获取章节列表
        if (comicId.isNotEmpty()) {
            comicApiService.getChapters(
                comicId = comicId,
                callback = { chapters ->
                    runOnUiThread {
                        // The adapter is fetched again with a safe cast, so the update is skipped
                        // if the adapter is not a ChapterAdapter.
                        loadingProgress.visibility = android.view.View.GONE
                        (chaptersRecyclerView.adapter as? ChapterAdapter)?.updateChapters(chapters)
                    }
                }
            ) { error ->
                runOnUiThread {
                    errorText.text = "加载失败: $error"
                    errorText.visibility = android.view.View.VISIBLE
                    loadingProgress.visibility = android.view.View.GONE
                    Toast.makeText(this, "加载章节失败: $error", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
