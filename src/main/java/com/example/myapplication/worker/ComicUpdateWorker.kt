package com.example.myapplication.worker

import android.content.Context
import android.util.Log
import androidx.work.Worker
import androidx.work.WorkerParameters
import b5.startSseService
import com.example.myapplication.service.ComicUpdateSSEService
import j2.LocalStore

/** Periodic keep-alive: restarts the update stream service for a logged-in user when it is not running. */
class ComicUpdateWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        if (LocalStore.getInstance(applicationContext).isLoggedIn() && !ComicUpdateSSEService.isRunning.get()) {
            Log.d("ComicUpdateWorker", "SSE服务未运行，重新启动")
            startSseService(applicationContext)
        }
        return Result.success()
    }
}
