/*
 * Shows the signed-in user's comic reading history. It first checks that LocalStore holds both a
 * user id and a token, and then asks ComicApiService for the history, passing two
 * HistoryResultCallback instances. onCreate must create the service and the store before calling
 * loadReadingHistoryData, because that method reads both. Every failure path shows a toast
 * throttled by the shared top-level lastToast and lastToastTime properties. The paths in onCreate
 * and initComponents, and the not-logged-in case, also close the screen.
 */
package com.example.myapplication

import android.os.Bundle
import android.util.Log
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import h2.ComicApiService
import com.bd.tool.R
import com.example.myapplication.adapter.ReadingHistoryAdapter
import j2.LocalStore
import ui.HistoryResultCallback
import e2.ItemFormatter
import b5.lastToast
import b5.lastToastTime

class ReadingHistoryActivity : AppCompatActivity() {

    lateinit var comicApiService: ComicApiService
    /**
     * Holds the stored user id and token. It is assigned in onCreate before loadReadingHistoryData
     * reads it.
     */
    lateinit var sharedPreferencesManager: LocalStore

    // UI组件
    lateinit var rvReadingHistory: RecyclerView
    lateinit var emptyStateLayout: LinearLayout

    companion object {
        const val DEFAULT_INDEX = 0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d("ReadingHistoryActivity", "onCreate called")

        supportActionBar?.hide()
        setContentView(R.layout.activity_reading_history)

        // The service and the store are created before initComponents and the load, because the
        // load uses both. Any exception thrown in this block shows a toast and then closes the
        // activity.
        try {
            // 初始化组件
            comicApiService = ComicApiService()
            sharedPreferencesManager = LocalStore.getInstance(this)

            // 初始化UI组件
            initComponents()

            // 加载数据
            loadReadingHistoryData()
        } catch (e: Exception) {
            Log.e("ReadingHistoryActivity", "onCreate failed: ${e.message}", e)
            val message = "初始化失败: ${e.message}"
            // 500毫秒内不重复弹出提示
            val currentTimeMillis = System.currentTimeMillis()
            // A toast shows only if at least 500 ms have passed since the last one shown, and the
            // older toast is cancelled first. For example, after a toast at t=1000, a call at
            // t=1300 is skipped (a gap of 300) and one at t=1600 is shown. lastToastTime changes
            // only when a toast is actually shown.
            if (currentTimeMillis - lastToastTime >= 500L) {
                lastToast?.cancel()
                val toast = Toast.makeText(this, message, Toast.LENGTH_SHORT)
                lastToast = toast
                toast.show()
                lastToastTime = currentTimeMillis
            }
            finish()
        }
    }

    /**
     * Gives the list an empty ReadingHistoryAdapter so the RecyclerView has an adapter before any
     * history arrives. If this fails, it toasts with the same 500 ms throttle and finishes.
     */
    fun initComponents() {
        Log.d("ReadingHistoryActivity", "initComponents called")
        try {
            // 初始化视图
            rvReadingHistory = findViewById(R.id.rv_reading_history)
            emptyStateLayout = findViewById(R.id.ll_empty_state)

            // 设置RecyclerView
            rvReadingHistory.layoutManager = LinearLayoutManager(this)
            rvReadingHistory.adapter = ReadingHistoryAdapter(emptyList(), ItemFormatter(15))

            Log.d("ReadingHistoryActivity", "initComponents completed")
        } catch (e: Exception) {
            Log.e("ReadingHistoryActivity", "initComponents failed: ${e.message}", e)
            val message = "初始化界面组件失败: ${e.message}"
            val currentTimeMillis = System.currentTimeMillis()
            if (currentTimeMillis - lastToastTime >= 500L) {
                lastToast?.cancel()
                val toast = Toast.makeText(this, message, Toast.LENGTH_SHORT)
                lastToast = toast
                toast.show()
                lastToastTime = currentTimeMillis
            }
            finish()
        }
    }

    /**
     * Needs both a non-empty user id and a non-empty token. If either is null or empty, it toasts,
     * finishes and returns before any request is sent. Otherwise it starts the fetch, and the
     * results are handled by the two HistoryResultCallback objects.
     */
    fun loadReadingHistoryData() {
        Log.d("ReadingHistoryActivity", "loadReadingHistoryData called")
        try {
            // 检查登录状态
            val userId = sharedPreferencesManager.getUserId()
            val token = sharedPreferencesManager.getUserToken()
            // The log prints only whether the token is empty, never its value.
            Log.d(
                "ReadingHistoryActivity",
                "User ID: $userId, Token: ${if (token.isNullOrEmpty()) "<empty>" else "<hidden>"}"
            )

            if (userId.isNullOrEmpty() || token.isNullOrEmpty()) {
                Log.d("ReadingHistoryActivity", "User not logged in, finishing activity")
                val currentTimeMillis = System.currentTimeMillis()
                if (currentTimeMillis - lastToastTime >= 500L) {
                    lastToast?.cancel()
                    val toast = Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT)
                    lastToast = toast
                    toast.show()
                    lastToastTime = currentTimeMillis
                }
                finish()
                return
            }

            // 获取阅读历史数据
            comicApiService.fetchReadingHistory(
                userId, token, "comic", "",
                HistoryResultCallback(this, 0),
                HistoryResultCallback(this, 1)
            )
        } catch (e: Exception) {
            // This handler only shows a toast and leaves the activity open, unlike the failure
            // paths in onCreate and initComponents.
            Log.e("ReadingHistoryActivity", "loadReadingHistoryData failed: ${e.message}", e)
            val message = "加载数据失败: ${e.message}"
            val currentTimeMillis = System.currentTimeMillis()
            if (currentTimeMillis - lastToastTime >= 500L) {
                lastToast?.cancel()
                val toast = Toast.makeText(this, message, Toast.LENGTH_SHORT)
                lastToast = toast
                toast.show()
                lastToastTime = currentTimeMillis
            }
        }
    }
}
