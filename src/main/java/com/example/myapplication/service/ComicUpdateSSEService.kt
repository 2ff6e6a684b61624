/*
 * Foreground service that keeps one long-lived server-sent-events connection to the comic update
 * stream and turns its events into a launcher badge and notifications. onStartCommand checks for
 * the stop action, the shared isRunning flag and the login state, then goes foreground and runs
 * listenSse on a background thread. listenSse groups event and data lines into events and hands
 * each one to handleSseEvent, which drives BadgeHelper and both notification methods. Clearing
 * isRunning in onDestroy or onTaskRemoved ends the read loop, and onTaskRemoved also schedules a
 * restart about three seconds later.
 */
package com.example.myapplication.service

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.os.SystemClock
import android.util.Log
import androidx.core.app.NotificationCompat
import com.bd.tool.R
import com.example.myapplication.BookshelfActivity
import g2.ComicUpdateItem
import j2.BadgeHelper
import j2.LocalStore
import java.io.BufferedReader
import java.io.InputStreamReader
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * SSE漫画更新服务
 * 支持开机自启动和后台常驻
 * 统一处理角标显示和更新通知
 */
class ComicUpdateSSEService : Service() {

    companion object {
        private const val TAG = "ComicUpdateSSE"
        /**
         * Process-wide flag that other classes can read. It is true from the start of a stream
         * thread until the service stops or that thread ends, and it keeps repeated starts from
         * opening a second connection.
         */
        val isRunning = AtomicBoolean(false)
    }

    /**
     * Set on the main thread. The reader thread compares itself with this field in its finally
     * block to learn whether it is still the current thread.
     */
    private var sseThread: Thread? = null
    /**
     * ignoreUnknownKeys lets extra fields in update items be skipped instead of failing the
     * decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // 创建角标专用通道（静音）
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val badgeChannel = NotificationChannel(
                "comic_update_sse_channel",
                getString(R.string.app_name),
                NotificationManager.IMPORTANCE_MIN
            ).apply {
                setSound(null, null)
                enableVibration(false)
                enableLights(false)
                setShowBadge(true)
                lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            }
            val notificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(badgeChannel)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The stop action returns NOT_STICKY so the system does not recreate the service.
        if (intent?.action == "action_stop") {
            stopSelf()
            return START_NOT_STICKY
        }
        // A start while a stream is live creates no second thread. Any action other than
        // "action_stop", including the restart alarm's, takes this path.
        if (isRunning.get()) {
            Log.d(TAG, "SSE服务已在运行")
            return START_STICKY
        }

        // 检查用户是否已登录
        val localStore = LocalStore.getInstance(this)
        // When logged out, the service stops without going foreground or connecting.
        if (!localStore.isLoggedIn()) {
            Log.d(TAG, "用户未登录，不启动SSE")
            stopSelf()
            return START_NOT_STICKY
        }

        // Id 2001 is the same id showCountNotification posts under. The count text therefore
        // replaces this notification instead of adding a second one.
        startForeground(2001, buildServiceNotification())
        // The flag is set before the thread starts, so the read loop sees true on its first check.
        isRunning.set(true)

        // listenSse blocks on network I/O, so it runs off the main thread. A failed or ended stream
        // is logged and clears the flag (unless a newer thread has taken over), so the next start
        // (the keep-alive worker's) connects again.
        sseThread = Thread {
            try {
                listenSse(ServerAddress.COMIC_UPDATES_STREAM)
            } catch (e: Exception) {
                Log.e(TAG, "SSE连接中断: ${e.message}")
            } finally {
                if (sseThread === Thread.currentThread()) isRunning.set(false)
            }
        }
        sseThread?.start()

        return START_STICKY
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        Log.d(TAG, "onTaskRemoved: app被划杀，安排重启服务")
        // Clearing the flag and interrupting end the current stream. The alarm below brings the
        // service back.
        isRunning.set(false)
        sseThread?.interrupt()

        val restartIntent = Intent(this, ComicUpdateSSEService::class.java).apply {
            action = "action_start"
        }
        // On O and later the alarm must start a foreground service, since onStartCommand calls
        // startForeground. Request code 1 with FLAG_UPDATE_CURRENT makes repeated removals reuse
        // one PendingIntent.
        val pending = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            PendingIntent.getForegroundService(this, 1, restartIntent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        } else {
            PendingIntent.getService(this, 1, restartIntent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        }

        val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // The alarm is measured on the elapsed-realtime clock, wakes the device and may fire
        // during idle. It goes off about 3000 ms from now.
        alarmManager.setAndAllowWhileIdle(
            AlarmManager.ELAPSED_REALTIME_WAKEUP,
            SystemClock.elapsedRealtime() + 3000,
            pending
        )
        super.onTaskRemoved(rootIntent)
    }

    override fun onDestroy() {
        isRunning.set(false)
        // sseThread is set to null just below, so the old thread's finally finds it is no longer
        // current and does not touch the flag.
        sseThread?.interrupt()
        sseThread = null
        super.onDestroy()
    }

    private fun buildServiceNotification(): Notification {
        // Uses the silent channel's settings. It also restores notification 2001 when the count
        // drops to zero.
        return NotificationCompat.Builder(this, "comic_update_sse_channel")
            .setSmallIcon(R.mipmap.apptb)
            .setContentTitle(getString(R.string.app_name))
            .setContentText("")
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setSilent(true)
            .setDefaults(0)
            .setSound(null)
            .setVibrate(null)
            .build()
    }

    private fun listenSse(url: String) {
        // A read timeout of 0 disables it, so long quiet gaps between events do not fail the
        // connection. Connect and write still time out after 30 s.
        val client = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build()

        val request = Request.Builder()
            .url(url)
            .header("Accept", "text/event-stream")
            .header("Cache-Control", "no-cache")
            .build()

        val response = client.newCall(request).execute()
        // The response and its reader close on every way out: a refused connection, an error
        // while reading, or the end of the stream.
        try {
            if (!response.isSuccessful) {
                throw Exception("SSE连接失败: ${response.code}")
            }

            val body = response.body
            val reader = BufferedReader(InputStreamReader(body?.byteStream()))

            var eventType = ""
            val dataBuilder = StringBuilder()

            // The flag is only checked between lines, so a cleared flag takes effect once the next
            // line arrives or the stream ends. A null readLine at the end of the stream breaks the
            // loop.
            while (isRunning.get()) {
                val line = reader.readLine() ?: break

                // "event:" sets the type and each "data:" line is trimmed and appended without a
                // separator. A blank line dispatches the event. For example, "event: update", then
                // "data: {\"count\":3}", then "" calls handleSseEvent("update", "{\"count\":3}").
                // Any other lines are ignored.
                when {
                    line.startsWith("event:") -> {
                        eventType = line.substring(6).trim()
                    }
                    line.startsWith("data:") -> {
                        dataBuilder.append(line.substring(5).trim())
                    }
                    line.isEmpty() -> {
                        // A blank line with no data dispatches nothing and keeps eventType for the
                        // next block.
                        if (dataBuilder.isNotEmpty()) {
                            handleSseEvent(eventType, dataBuilder.toString())
                            dataBuilder.clear()
                            eventType = ""
                        }
                    }
                }
            }

            reader.close()
        } finally {
            response.close()
        }
    }

    /**
     * Data must be a JSON object. Parse or decode failures are logged and the event is dropped
     * while the stream continues, and unknown event names do nothing.
     */
    private fun handleSseEvent(event: String, data: String) {
        Log.d(TAG, "SSE事件: event=$event, data=$data")
        try {
            val json = JSONObject(data)
            when (event) {
                "init" -> {
                    val count = json.optInt("count", 0)
                    // A missing or zero count clears the badge and puts back the plain service
                    // notification.
                    if (count > 0) {
                        BadgeHelper.setBadgeCount(this, count)
                        showCountNotification(count)
                    } else {
                        BadgeHelper.clearBadge(this)
                        showCountNotification(0)
                    }
                }
                "update" -> {
                    val count = json.optInt("count", 0)
                    val prevCount = json.optInt("prev_count", 0)

                    if (count > 0) {
                        BadgeHelper.setBadgeCount(this, count)
                        showCountNotification(count)
                    } else {
                        BadgeHelper.clearBadge(this)
                        showCountNotification(0)
                    }

                    // 只有角标数量增加时才在通知栏显示本次新增的漫画
                    if (count > 0 && count > prevCount) {
                        val items = json.optJSONArray("items")
                        val newComics = mutableListOf<ComicUpdateItem>()
                        if (items != null) {
                            for (i in 0 until items.length()) {
                                val itemJson = items.getJSONObject(i)
                                // this.json names the configured Json field, because the local
                                // json above shadows it.
                                newComics.add(this.json.decodeFromString(ComicUpdateItem.serializer(), itemJson.toString()))
                            }
                        }
                        showUpdateNotification(newComics, count)
                    }
                }
                "heartbeat" -> {
                    Log.d(TAG, "心跳")
                }
                "error" -> {
                    val msg = json.optString("msg")
                    Log.e(TAG, "SSE错误: $msg")
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "处理SSE事件失败: ${e.message}")
        }
    }

    private fun showUpdateNotification(items: List<ComicUpdateItem>, count: Int) {
        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The high-importance alert channel is created the first time it is needed.
            if (notificationManager.getNotificationChannel("comic_update_channel") == null) {
                val channel = NotificationChannel(
                    "comic_update_channel",
                    getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_HIGH
                ).apply {
                    enableVibration(true)
                    enableLights(true)
                }
                notificationManager.createNotificationChannel(channel)
            }
        }

        // The choice tests count, not the number of items. Items A, B, C, D with count 4 give
        // "A、B、C 等4部漫画有更新", two items with count 2 give "A、B 有更新", and no items give only the
        // count.
        val contentText = if (items.isNotEmpty()) {
            val names = items.take(3).joinToString("、") { it.name }
            if (count > 3) "$names 等${count}部漫画有更新" else "${names} 有更新"
        } else {
            "${count}部漫画有更新"
        }
        val titleText = getString(R.string.app_name)

        val intent = Intent(this, BookshelfActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        // Both notifications use request code 0 with the same intent, so they share one
        // PendingIntent.
        val pendingIntent = PendingIntent.getActivity(
            this, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationCompat.Builder(this, "comic_update_channel")
            .setSmallIcon(R.mipmap.apptb)
            .setContentTitle(titleText)
            .setContentText(contentText)
            .setStyle(NotificationCompat.BigTextStyle().bigText(contentText))
            .setNumber(count)  // 角标数字
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .build()

        // The fixed id 1001 makes each alert replace the previous one. showCountNotification
        // cancels it when the count reaches zero.
        notificationManager.notify(1001, notification)
    }

    private fun showCountNotification(count: Int) {
        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // A positive count replaces the foreground notification 2001 with the count text. Zero
        // cancels alert 1001 and posts the plain service notification under 2001 again, so a
        // foreground notification stays shown.
        if (count > 0) {
            val intent = Intent(this, BookshelfActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            val pendingIntent = PendingIntent.getActivity(
                this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            val notification = NotificationCompat.Builder(this, "comic_update_sse_channel")
                .setSmallIcon(R.mipmap.apptb)
                .setContentTitle(getString(R.string.app_name))
                .setContentText("${count}部漫画有更新")
                .setNumber(count)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setSilent(true)
                .setDefaults(0)
                .setSound(null)
                .setVibrate(null)
                .build()
            notificationManager.notify(2001, notification)
        } else {
            notificationManager.cancel(1001)
            notificationManager.notify(2001, buildServiceNotification())
        }
    }
}
