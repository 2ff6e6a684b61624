/*
 * Displays an available app update described by the launching intent, and can hand a downloaded
 * package to the system installer. onCreate reads the version, download URL, force flag and
 * release notes, and shows the version and notes with fallback text when they are missing. It
 * routes the toolbar navigation and the update button to AppUpdateClickListener. For a forced
 * update it removes the navigation icon, and back presses are refused while downloading is true.
 * onDestroy cancels any held DownloadTask.
 */
package com.example.myapplication

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.bd.tool.R

import e2.AppUpdateClickListener

import j2.DownloadTask

class AppUpdateActivity : AppCompatActivity() {
    lateinit var toolbar: Toolbar
    lateinit var versionView: TextView
    lateinit var updateContentView: TextView
    lateinit var progressBar: ProgressBar
    lateinit var updateButton: Button

    /**
     * downloading is read by onBackPressed, and downloadTask is released in onDestroy.
     */
    var downloadTask: DownloadTask? = null
    var downloading = false  // 标记是否正在下载
    var apkUri: Uri? = null
    var latestVersion: String? = null
    var downloadUrl: String? = null
    var forceUpdate: Boolean = false
    var updateContent: String? = null

    companion object {
        const val noneCode = 0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_app_update)

        // 从Intent获取数据
        latestVersion = intent.getStringExtra("version")
        downloadUrl = intent.getStringExtra("download_url")
        // If force_update is absent it defaults to false, so the update can be dismissed.
        forceUpdate = intent.getBooleanExtra("force_update", false)
        updateContent = intent.getStringExtra("update_content")

        // 初始化控件
        toolbar = findViewById(R.id.toolbar)
        versionView = findViewById(R.id.tv_version)
        updateContentView = findViewById(R.id.tv_update_content)
        progressBar = findViewById(R.id.progress_bar)
        updateButton = findViewById(R.id.btn_update)

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = "应用更新"

        // 设置工具栏返回按钮点击事件
        toolbar.setNavigationOnClickListener(AppUpdateClickListener(this, 1))

        // 设置更新按钮点击事件
        updateButton.setOnClickListener(AppUpdateClickListener(this, 0))

        // 显示版本信息和更新内容
        versionView.text = "发现新版本 v${latestVersion ?: "未知"}"
        updateContentView.text = updateContent ?: "暂无更新说明"

        // 如果是强制更新，隐藏返回按钮
        if (forceUpdate) {
            // This only hides the toolbar icon; the system back action is handled separately in
            // onBackPressed.
            toolbar.navigationIcon = null
        }
    }

    // 处理返回按钮
    override fun onBackPressed() {
        // Back is refused only when the update is forced and a download is in progress. A
        // non-forced update, or a forced one that has not started downloading, closes normally.
        if (forceUpdate && downloading) {
            Toast.makeText(this, "正在下载更新，请稍候...", Toast.LENGTH_SHORT).show()
            return
        }
        super.onBackPressed()
    }

    // 安装APK
    fun installApk(uri: Uri) {
        try {
            val intent = Intent(Intent.ACTION_VIEW).apply {
                // The read grant gives the installer access to the given URI. If the install
                // screen cannot be started, the exception is caught and shown as a toast instead
                // of being thrown.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                setDataAndType(uri, "application/vnd.android.package-archive")
            }
            startActivity(intent)
        } catch (e: Exception) {
            Toast.makeText(this, "安装失败: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    // 释放下载任务
    override fun onDestroy() {
        super.onDestroy()
        // cancel is called only if a task is held, and the reference is cleared afterward. Nothing
        // happens when no task was ever set.
        downloadTask?.cancel()
        downloadTask = null
    }
}
