/*
 * Sets up process-wide services once when the app process starts: it restores the saved night
 * mode, builds a shared Picasso instance whose memory and OkHttp disk caches are sized from the
 * device and kept in AppHolder, starts the ad SDK, schedules a unique periodic ComicUpdateWorker
 * job and registers an ActivityTracker. The low-memory and trim callbacks later shrink those same
 * AppHolder caches and the three MemoryTrimmer caches, clearing more as the reported level gets
 * more severe. The display query, disk sizing, SDK start and work scheduling are each wrapped so a
 * failure there is logged and startup goes on.
 */
package com.example.myapplication

import android.app.ActivityManager
import android.app.Application
import android.content.ComponentCallbacks2
import android.graphics.Bitmap
import android.os.StatFs
import android.util.Log
import android.view.Display
import android.view.WindowManager
import androidx.appcompat.app.AppCompatDelegate
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.example.myapplication.worker.ComicUpdateWorker
import com.squareup.picasso.LruCache
import com.squareup.picasso.OkHttp3Downloader
import com.squareup.picasso.Picasso
import com.zenriria.AdConfig
import com.zenriria.YFSdk
import e2.ActivityTracker
import e2.SdkInitListener
import j2.AppHolder
import j2.LocalStore
import j2.MemoryTrimmer
import java.io.File
import java.net.InetAddress
import java.util.concurrent.TimeUnit
import okhttp3.Cache
import okhttp3.ConnectionPool
import okhttp3.Dns
import okhttp3.OkHttpClient

open class MainApplication : Application() {

    private var restartCount = 0
    private var hasStarted = false
    
    // Tag for logging
    private val TAG = "MainApplication"

    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "MainApplication onCreate called")
        
        // 1. Apply saved theme mode
        AppCompatDelegate.setDefaultNightMode(LocalStore.getInstance(this).prefs.getInt("theme_mode", AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM))
        
        // 2. Check hardware acceleration support
        try {
            val windowManager = getSystemService(WINDOW_SERVICE) as WindowManager
            val display = windowManager.defaultDisplay
            if (display != null) {
                // Try to check hardware acceleration capabilities
                // Note: This is just a check, the app should still function if this fails
                val supportsProtectedBuffers = (display.flags and Display.FLAG_SUPPORTS_PROTECTED_BUFFERS) != 0
                // The flag test only feeds this log line; nothing else in startup reads the
                // result.
                Log.d(TAG, "Hardware acceleration supported: $supportsProtectedBuffers")
            }
        } catch (e: Exception) {
            Log.w(TAG, "Failed to check hardware acceleration: ${e.message}")
        }
        
        // 3. Initialize Picasso global instance
        if (AppHolder.picasso == null) {
            // Double-checked locking on AppHolder: the outer null check skips the lock once
            // Picasso exists, and the inner check stops a thread that waited on the lock from
            // building a second instance.
            synchronized(AppHolder) {
                if (AppHolder.picasso == null) {
                    val ctx = applicationContext

                    // 计算应用可用内存并设置合适的缓存大小
                    val activityManager = ctx.getSystemService(ACTIVITY_SERVICE) as ActivityManager
                    val isLargeHeap = (ctx.applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_LARGE_HEAP) != 0
                    // memoryClass is the per-app heap limit in megabytes; an app that declares
                    // largeHeap gets the larger limit instead.
                    val memoryClass = if (isLargeHeap) activityManager.largeMemoryClass else activityManager.memoryClass
                    // Worked example: a 256 MB class gives 268,435,456 bytes, and one sixth of
                    // that is about 42.7 MB, which is inside the range and kept. A 128 MB class
                    // gives about 21.3 MB, which is raised to the 30 MB floor.
                    val availableBytes = memoryClass.toLong() * 1024L * 1024L
                    // 内存缓存大小：可用内存的1/6，限制在30-128MB之间
                    val memoryCacheSize = (availableBytes / 6).toInt().coerceIn(30 * 1024 * 1024, 128 * 1024 * 1024)

                    // 创建内存缓存实例
                    AppHolder.memoryCache = LruCache(memoryCacheSize)

                    // 计算磁盘缓存大小
                    val diskCacheSize: Long = try {
                        val cacheDir = ctx.externalCacheDir ?: ctx.cacheDir
                        if (cacheDir != null) {
                            val stat = StatFs(cacheDir.path)
                            // Free bytes are free blocks times block size. With 3 GB free, one
                            // thirtieth is about 102 MB and is kept; with 1 GB free it is about 34
                            // MB and is raised to the 50 MB floor.
                            val available = stat.availableBlocksLong * stat.blockSizeLong
                            // 磁盘缓存大小：可用空间的1/30，限制在50-200MB之间
                            (available / 30L).coerceIn(50L * 1024L * 1024L, 200L * 1024L * 1024L)
                        } else {
                            50L * 1024 * 1024 // 50MB 默认值
                        }
                    } catch (e: Exception) {
                        // Any failure in StatFs or the directory lookup falls back to the same 50
                        // MB used when no cache directory is found.
                        Log.e("PicassoConfig", "Error calculating disk cache size", e)
                        50L * 1024 * 1024 // 50MB 默认值
                    }

                    val cacheDirectory = File(ctx.cacheDir, "picasso-cache")
                    if (!cacheDirectory.exists()) cacheDirectory.mkdirs()
                    
                    // 创建磁盘缓存实例
                    AppHolder.diskCache = Cache(cacheDirectory, diskCacheSize)

                    // 自定义DNS解析
                    val dns = object : Dns {
                        override fun lookup(hostname: String): List<InetAddress> {
                            return try {
                                Dns.SYSTEM.lookup(hostname)
                            } catch (_: Exception) {
                                Dns.SYSTEM.lookup(hostname) // 降级到系统DNS
                            }
                        }
                    }

                    // Picasso downloads go through this client, so responses are stored in
                    // AppHolder.diskCache, the same object the trim handler evicts on
                    // TRIM_MEMORY_COMPLETE. The pool keeps up to 8 idle connections alive for 5
                    // minutes each.
                    val client: OkHttpClient = OkHttpClient.Builder()
                        .cache(AppHolder.diskCache!!) // 启用OkHttp内置缓存
                        .dns(dns) // 自定义DNS
                        .connectTimeout(15, TimeUnit.SECONDS) // 连接超时
                        .readTimeout(20, TimeUnit.SECONDS) // 读取超时
                        .writeTimeout(15, TimeUnit.SECONDS) // 写入超时
                        .connectionPool(ConnectionPool(8, 5, TimeUnit.MINUTES)) // 连接池
                        .build()

                    val builder = Picasso.Builder(ctx)
                    // Each builder slot can be filled once; Picasso.Builder throws if a slot is
                    // already set rather than overwriting it.
                    builder.memoryCache(AppHolder.memoryCache!!)
                    builder.downloader(OkHttp3Downloader(client))
                    // The executor must already be set in AppHolder at this point; a null throws
                    // here, outside any try block, so the exception leaves onCreate.
                    val executor = AppHolder.executor
                        ?: throw IllegalArgumentException("Executor service must not be null.")
                    builder.executor(executor)
                    // RGB_565 stores 2 bytes per pixel instead of 4 and has no alpha channel,
                    // which halves bitmap memory for opaque images.
                    builder.defaultBitmapConfig(Bitmap.Config.RGB_565)
                    val picasso = builder.build()
                    
                    // Assigned only after build succeeds, so a null AppHolder.picasso means this
                    // setup did not complete.
                    AppHolder.picasso = picasso
                    
                    Log.d("PicassoConfig", "Picasso initialized - Memory cache: ${memoryCacheSize / 1024 / 1024}MB, Disk cache: ${diskCacheSize / 1024 / 1024}MB")
                }
            }
        }
        
        // 4. 初始化广告SDK
        try {
            // An exception thrown by initSdk is only logged; startup continues without the SDK.
            YFSdk.initSdk(
                this,
                AdConfig.Builder().appId("YOUR_APP_ID").build(),
                SdkInitListener(this)
            )
        } catch (e: Exception) {
            Log.e(TAG, "YFSdk init error: ${e.message}")
        }

        // 5. 注册应用级保活检查 WorkManager（每15分钟检查SSE服务）
        try {
            // The job runs only while a network connection is available.
            val workConstraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
            // Fifteen minutes is the shortest interval WorkManager allows for periodic work.
            val workRequest = PeriodicWorkRequestBuilder<ComicUpdateWorker>(
                15, TimeUnit.MINUTES  // 应用级检查间隔：15分钟
            )
                .setConstraints(workConstraints)
                .build()
            // Because the work name is unique and the policy is KEEP, running this on every
            // process start leaves an existing schedule and its timer untouched.
            WorkManager.getInstance(this).enqueueUniquePeriodicWork(
                "comic_update_keep_alive",
                ExistingPeriodicWorkPolicy.KEEP,  // 如果已存在则保持，避免重复注册
                workRequest
            )
            Log.d(TAG, "SSE服务保活检查已注册: 每15分钟检查一次")
        } catch (e: Exception) {
            Log.e(TAG, "注册保活检查失败: ${e.message}", e)
        }
        
        // 6. 注册 Activity 生命周期监听
        registerActivityLifecycleCallbacks(ActivityTracker(this, 0))
    }
    
    /**
     * Clears AppHolder first, then hands MemoryTrimmer the critical running level, the same level
     * that selects the heaviest in-use branch of onTrimMemory.
     */
    override fun onLowMemory() {
        super.onLowMemory()
        Log.w(TAG, "onLowMemory called")
        
        // 立即清理所有可清理的缓存
        AppHolder.clearAll()
        
        MemoryTrimmer.trim(this, ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL)
    }
    
    /**
     * MemoryTrimmer.trim runs for every level first. The when block then adds AppHolder and
     * MemoryTrimmer work only for the seven listed levels; any other level gets no extra step.
     */
    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        Log.d(TAG, "onTrimMemory called with level: $level")
        
        // 根据内存级别执行相应的清理操作
        MemoryTrimmer.trim(this, level)
        
        // 应用代码层面的额外清理
        when (level) {
            ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE -> {
                // 中等内存压力：按级别裁剪缓存
                AppHolder.trim(level)
            }
            ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW -> {
                // 低内存压力：清理缓存
                AppHolder.clearAll()
            }
            ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL -> {
                // 严重内存压力：清理所有应用级资源
                AppHolder.clearAll()
                // Unlike the lower levels, this branch also empties the three MemoryTrimmer caches
                // and resets cacheLoaded, so the flag stays in step with them.
                MemoryTrimmer.primaryCache.clear()
                MemoryTrimmer.secondaryCache.clear()
                MemoryTrimmer.auxiliaryCache.clear()
                MemoryTrimmer.cacheLoaded.set(false)
            }
            ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN -> {
                // UI隐藏时：按级别裁剪缓存
                AppHolder.trim(level)
            }
            ComponentCallbacks2.TRIM_MEMORY_MODERATE -> {
                // 系统中等内存压力：清理更多缓存
                AppHolder.clearAll()
            }
            ComponentCallbacks2.TRIM_MEMORY_BACKGROUND -> {
                // 应用进入后台：清理缓存
                AppHolder.clearAll()
            }
            // This is the only branch that touches disk. It evicts the stored HTTP responses, then
            // resets the MemoryTrimmer caches the same way the critical branch does.
            ComponentCallbacks2.TRIM_MEMORY_COMPLETE -> {
                // 系统完全内存压力：清理所有缓存，包括磁盘缓存
                AppHolder.clearAll()
                // 清理磁盘缓存
                try {
                    // Removes stored responses from disk; the cache stays open for Picasso's
                    // client. A failure is logged, and the memory caches stay cleared.
                    AppHolder.diskCache?.evictAll()
                } catch (e: Exception) {
                    Log.e("PicassoConfig", "Failed to clear disk cache", e)
                }
                // 重置缓存状态
                MemoryTrimmer.primaryCache.clear()
                MemoryTrimmer.secondaryCache.clear()
                MemoryTrimmer.auxiliaryCache.clear()
                MemoryTrimmer.cacheLoaded.set(false)
            }
        }
    }
}
