/*
 * Shows the signed-in user's daily tasks as plain text rows. onCreate binds the views, then checks
 * that both a user id and a uclt value are stored. Without them it shows a throttled login toast
 * and closes. Otherwise loadTasks requests get_daily_tasks for that user id and, on success,
 * rebuilds the container with one TextView per task.
 */
package com.example.myapplication

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import network.ApiRequestFactory
import b5.lastToast
import b5.lastToastTime

import com.bd.tool.R

import h2.ComicApiService
import h2.ComicResponseCallback

import j2.LocalStore

import okhttp3.Request
import org.json.JSONObject

class DailyTaskActivity : AppCompatActivity() {

    // 声明控件
    private lateinit var taskContainer: LinearLayout
    private lateinit var loadingLayout: LinearLayout
    private lateinit var backButton: ImageView
    private lateinit var apiService: ComicApiService
    private lateinit var sharedPrefsManager: LocalStore

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 隐藏标题栏
        supportActionBar?.hide()

        // 设置布局
        setContentView(R.layout.activity_daily_task)

        // 初始化API服务和SharedPreferences管理器
        apiService = ComicApiService()
        sharedPrefsManager = LocalStore.getInstance(this)

        // 初始化控件
        backButton = findViewById(R.id.iv_back)
        taskContainer = findViewById(R.id.ll_task_container)
        loadingLayout = findViewById(R.id.ll_loading)

        // 返回按钮点击事件
        backButton.setOnClickListener {
            finish()
        }

        // 检查登录状态
        val userId = sharedPrefsManager.getUserId()
        val uclt = sharedPrefsManager.getUclt()
        // Both values must be non-empty; if either is missing the screen closes before any request
        // is made.
        if (userId.isNullOrEmpty() || uclt.isNullOrEmpty()) {
            // 500毫秒内不重复弹出提示
            val currentTimeMillis = System.currentTimeMillis()
            // lastToast and lastToastTime are declared outside this class, so the 500 ms window is
            // shared with other code using them. For example, a second attempt 300 ms after the
            // first shows no new toast, but the screen still closes.
            if (currentTimeMillis - lastToastTime >= 500L) {
                lastToast?.cancel()
                lastToast = Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT)
                lastToast?.show()
                lastToastTime = currentTimeMillis
            }
            // The return keeps onCreate from reaching loadTasks after finish.
            finish()
            return
        }

        // 加载每日任务
        loadTasks()
    }

    private fun loadTasks() {
        // 显示加载状态
        loadingLayout.visibility = View.VISIBLE
        taskContainer.visibility = View.GONE

        // 获取userId
        val userId = sharedPrefsManager.getUserId()
        // The id was already checked in onCreate; if it is empty here, the method stops with the
        // loading view still showing.
        if (userId.isNullOrEmpty()) {
            return
        }

        // 调用API获取每日任务
        val request: Request = Request.Builder().url(
            ApiRequestFactory.buildUrl("get_daily_tasks", mapOf("user_id" to userId), true)
        ).build()
        // The call runs on OkHttp's queue. ComicResponseCallback gets a first handler that ignores
        // its string, the service, and the handler that receives the task objects.
        apiService.client.newCall(request).enqueue(
            ComicResponseCallback(
                { _: String -> },
                apiService,
                { tasks: List<JSONObject> ->
                    loadingLayout.visibility = View.GONE
                    taskContainer.visibility = View.VISIBLE
                    // Clears earlier rows so a repeated load does not stack duplicate entries.
                    taskContainer.removeAllViews()
                    for (task in tasks) {
                        taskContainer.addView(TextView(this).apply {
                            // optBoolean, optString and optInt return false, an empty string and 0
                            // for missing keys. So a task without completed shows as 未完成, and one
                            // without reward shows +0.
                            val state = if (task.optBoolean("completed")) "已完成" else "未完成"
                            text = "${task.optString("title")}  +${task.optInt("reward")}  $state\n${task.optString("description")}"
                            setPadding(0, 24, 0, 24)
                        })
                    }
                },
                14
            )
        )
    }
}
