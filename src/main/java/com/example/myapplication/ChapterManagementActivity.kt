/*
 * Lists the chapter names of one comic, identified by the comicId and comicName intent extras. It
 * builds its own OkHttpClient with full body logging and longer timeouts, requests comic_chapters
 * for the id, and fills a ListView with each chapter's name.
 */
package com.example.myapplication

import android.os.Bundle
import android.util.Log
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.bd.tool.R
import h2.ComicResponseCallback
import network.ApiRequestFactory
import okhttp3.Dns
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONObject
import j2.LocalStore
import java.util.concurrent.TimeUnit

class ChapterManagementActivity : AppCompatActivity() {

    private lateinit var ivBack: ImageView
    private lateinit var comicId: String
    private lateinit var comicName: String
    private lateinit var client: OkHttpClient

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 隐藏系统 ActionBar，只保留自定义标题布局
        supportActionBar?.hide()
        setContentView(R.layout.activity_chapter_management)

        // 获取传递的漫画 id 和漫画名称
        comicId = intent.getStringExtra("comicId") ?: ""
        // A missing extra becomes an empty string; the title still shows, and the chapter request
        // is still sent with an empty id.
        comicName = intent.getStringExtra("comicName") ?: ""
        
        // 初始化 OkHttpClient
        val loggingInterceptor = HttpLoggingInterceptor(HttpLoggingInterceptor.Logger.DEFAULT).apply {
            level = HttpLoggingInterceptor.Level.BODY
        }
        
        // Uses system DNS, a 30-second connect timeout and 60-second read and write timeouts; the
        // logger prints full request and response bodies.
        client = OkHttpClient.Builder()
            .addInterceptor(loggingInterceptor)
            .dns(Dns.SYSTEM)
            .connectTimeout(30L, TimeUnit.SECONDS)
            .readTimeout(60L, TimeUnit.SECONDS)
            .writeTimeout(60L, TimeUnit.SECONDS)
            .build()
        
        // 初始化 LocalStore
        val sharedPreferencesManager = LocalStore.getInstance(this)
        
        // 初始化视图
        ivBack = findViewById(R.id.iv_back)
        val tvTitle = findViewById<TextView>(R.id.tv_title)
        tvTitle.text = "管理话"
        val tvComicName = findViewById<TextView>(R.id.tv_comic_name)
        tvComicName.text = "漫画：$comicName"
        
        // 设置点击监听器
        ivBack.setOnClickListener { finish() }
        
        // 打印日志
        Log.d("ChapterManagementActivity", "章节管理界面已打开，漫画ID: $comicId, 漫画名称: $comicName")
        
        loadChapterList()
    }
    
    private fun loadChapterList() {
        Log.d("ChapterManagementActivity", "加载章节列表，漫画ID: $comicId")
        val url = ApiRequestFactory.build(4, "comic_chapters", mapOf("id" to comicId))
        // Each chapter object becomes one row of its "name" value; optString gives an empty string
        // when the key is absent, so such a chapter shows as a blank row.
        client.newCall(Request.Builder().url(url).build()).enqueue(ComicResponseCallback<List<JSONObject>>({ msg ->
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
        }, null, { chapters ->
            findViewById<ListView>(R.id.lv_chapters).adapter =
                ArrayAdapter(this, R.layout.item_chapter, chapters.map { it.optString("name") })
        }, 14))
    }
}
