/*
 * Lists the signed-in user's comic works, with a back button and a button that opens
 * PublishNewComicActivity. onCreate builds the views and the adapter, then calls loadMyWorks.
 * loadMyWorks reads the stored id and token and refuses with a throttled toast when either is
 * missing. Otherwise it enqueues a get_my_works request whose response goes to MyWorksCallback.
 * showNoWorksState in the companion swaps the list for the no-works panel and needs onCreate to
 * have run first, since it touches lateinit views.
 */
package com.example.myapplication

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bd.tool.R
import network.ApiRequestFactory
import b5.lastToast
import b5.lastToastTime
import handler.MyWorksCallback
import okhttp3.Request
import h2.ComicApiService
import j2.LocalStore
import ui.MyWorksAdapter

class PublishComicActivity : AppCompatActivity() {

    private lateinit var myWorksRecycler: RecyclerView
    private lateinit var noWorksLayout: LinearLayout
    private lateinit var httpManager: ComicApiService
    private lateinit var sharedPref: LocalStore
    private lateinit var myWorksAdapter: MyWorksAdapter
    private lateinit var backButton: ImageView
    private lateinit var publishButton: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 隐藏ActionBar
        supportActionBar?.hide()

        setContentView(R.layout.activity_publish_comic)

        // 初始化组件
        httpManager = ComicApiService()
        sharedPref = LocalStore.getInstance(this)

        // 设置返回按钮
        backButton = findViewById(R.id.iv_back)

        // 设置标题
        findViewById<TextView>(R.id.tv_title).text = "发布漫画"

        // 初始化作品列表
        myWorksRecycler = findViewById(R.id.rv_my_works)
        noWorksLayout = findViewById(R.id.ll_no_works)
        publishButton = findViewById(R.id.ll_publish_button)
        myWorksAdapter = MyWorksAdapter(this)
        myWorksRecycler.layoutManager = LinearLayoutManager(this)
        myWorksRecycler.adapter = myWorksAdapter

        // 设置点击事件
        backButton.setOnClickListener {
            Eclick.alpha(it)
            finish()
        }

        // 发布按钮点击事件 - 跳转到发布新漫画界面
        publishButton.setOnClickListener {
            Eclick.alpha(it)
            // 跳转到发布新漫画界面
            val intent = Intent(this, PublishNewComicActivity::class.java)
            startActivity(intent)
        }

        // 加载作品列表
        loadMyWorks()

        Log.d("PublishComicActivity", "发布漫画界面已打开")
    }

    /**
     * Public, so other classes can call it again; this class calls it once, from onCreate.
     */
    fun loadMyWorks() {
        val userId = sharedPref.getUserId()
        val userToken = sharedPref.getUserToken()

        if (userId.isNullOrEmpty() || userToken.isNullOrEmpty()) {
            val currentTimeMillis = System.currentTimeMillis()
            // lastToastTime and lastToast are shared through b5, so a prompt within 500 ms of any
            // earlier one is dropped, e.g. 300 ms later; otherwise the previous toast is cancelled
            // before the new one shows.
            if (currentTimeMillis - lastToastTime >= 500L) {
                lastToast?.cancel()
                lastToast = Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT)
                lastToast?.show()
                lastToastTime = currentTimeMillis
            }
            return
        }

        // The stored id and token travel as query parameters together with a fixed type of comic.
        val url = ApiRequestFactory.build(
            4,
            "get_my_works",
            mapOf(
                "user_id" to userId,
                "user_token" to userToken,
                "type" to "comic"
            )
        )

        Log.d("PublishComicActivity", "加载我的漫画")

        val request = Request.Builder()
            .url(url)
            .build()

        // The response goes to MyWorksCallback, which receives this activity and the number 5.
        httpManager.client.newCall(request).enqueue(
            MyWorksCallback(
            this,
            5
        )
        )
    }

    companion object {
        const val defaultValue: Int = 0
        /**
         * A companion function can read the private view fields through the instance it is given;
         * it only hides the list, and nothing in this class makes the list visible again.
         */
        fun showNoWorksState(activity: PublishComicActivity) {
            // 显示"无作品"视图
            activity.myWorksRecycler.visibility = View.GONE
            activity.noWorksLayout.visibility = View.VISIBLE
        }
    }
}
