/*
 * Shows a transition screen while four data requests start, then moves on to the main screen.
 * onTaskCompleted counts finished tasks. Once requiredTasks is reached, proceedToMain schedules
 * NavigateToMainTask so the screen stays up at least minDisplayMillis. Separately, onCreate posts
 * a NavigateToMainTask to run after maxWaitMillis.
 */
package com.example.myapplication

import android.os.Bundle
import android.os.Handler
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.bd.tool.R
import ui.ApiCallback
import ui.ComicListCallback
import ui.NavigateToMainTask
import h2.ComicApiService
import j2.LocalStore
import java.util.concurrent.atomic.AtomicInteger

class TransitionActivity : AppCompatActivity() {
    @JvmField val minDisplayMillis = 1500L
    @JvmField val maxWaitMillis = 8000L
    /**
     * Captured when the activity object is constructed, so the elapsed time in proceedToMain is
     * measured from that moment.
     */
    @JvmField val startTimeMillis = System.currentTimeMillis()
    /**
     * Atomic, so completions reported from different threads each increment the count without
     * being lost.
     */
    @JvmField val completedTasks = AtomicInteger(0)
    @JvmField val requiredTasks = 4
    @JvmField val recentComics = ArrayList<Any>()
    @JvmField val popularComics = ArrayList<Any>()
    @JvmField val latestComics = ArrayList<Any>()
    @JvmField val categoryComics = ArrayList<Any>()
    @JvmField val comicCache = LinkedHashMap<Any, Any>()

    @JvmField var navigated = false
    lateinit var comicApiService: ComicApiService
    lateinit var localStore: LocalStore

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_transition)

        val copyright = findViewById<TextView>(R.id.transition_copyright)
        copyright.text = "comicapp.example"
        
        comicApiService = ComicApiService()
        localStore = LocalStore.getInstance(this)
        
        // Four loading tasks; each completion callback counts towards requiredTasks
        comicApiService.fetchHomeData(
            ApiCallback(this, 5),
            ApiCallback(this, 6)
        )
        comicApiService.fetchPopularComics(6,
            ApiCallback(this, 3),
            ApiCallback(this, 4)
        )
        comicApiService.fetchLatestComics(6,
            ApiCallback(this, 1),
            ApiCallback(this, 2)
        )
        comicApiService.fetchCategories(ComicListCallback(this, 4), 
            ApiCallback(this, 0)
        )
        
        // Fallback: leave the transition screen after maxWaitMillis even if loading is not finished
        Handler(mainLooper).postDelayed(NavigateToMainTask(this, 0), maxWaitMillis)
    }

    override fun onBackPressed() {
        // Block back navigation during transition
    }

    fun onTaskCompleted() {
        // Uses >= so completions past requiredTasks still reach proceedToMain, where the navigated
        // flag stops a second scheduling.
        if (completedTasks.incrementAndGet() >= requiredTasks) {
            proceedToMain()
        }
    }

    fun proceedToMain() {
        if (navigated) return
        navigated = true
        val elapsed = System.currentTimeMillis() - startTimeMillis
        // Example: 400 ms elapsed gives a 1100 ms delay; 2000 ms elapsed gives -500, which is
        // raised to 0 so navigation is posted at once.
        val delay = (minDisplayMillis - elapsed).coerceAtLeast(0L)
        Handler(mainLooper).postDelayed(NavigateToMainTask(this, 1), delay)
    }

    companion object {
        const val ZERO_VALUE = 0
    }
}
