package b5

import android.content.Context
import android.content.Intent
import android.os.Build
import com.example.myapplication.service.ComicUpdateSSEService

/** Starts the update stream service as a foreground service. */
fun startSseService(ctx: Context) {
    val intent = Intent(ctx, ComicUpdateSSEService::class.java).setAction("action_start")
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(intent) else ctx.startService(intent)
}
