/*
 * Runs at device boot and starts the SSE service only when LocalStore reports a logged-in user.
 * Otherwise it only logs.
 */
package com.example.myapplication.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import b5.startSseService
import j2.LocalStore

class BootCompletedReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        // Any broadcast other than the standard boot-completed action or one of the two quick-boot
        // power-on actions is ignored.
        if (action != Intent.ACTION_BOOT_COMPLETED &&
            action != "android.intent.action.QUICKBOOT_POWERON" &&
            action != "com.htc.intent.action.QUICKBOOT_POWERON"
        ) return

        Log.d("BootCompletedReceiver", "收到开机广播，检查是否需要启动SSE服务")

        // 检查用户是否已登录
        val localStore = LocalStore.getInstance(context)
        if (localStore.isLoggedIn()) {
            // 用户已登录，启动SSE服务
            startSseService(context)
            Log.d("BootCompletedReceiver", "开机自启SSE服务")
        } else {
            Log.d("BootCompletedReceiver", "用户未登录，不启动SSE服务")
        }
    }
}
