/*
 * Counts started activities through the lifecycle callbacks and logs when the app moves to the
 * foreground or background; only start and stop matter.
 */
package e2

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.util.Log
import com.example.myapplication.MainApplication

/** The application's activity tracking (id 0): counts started activities to tell foreground from background. */
class ActivityTracker(private val app: MainApplication, private val id: Int) : Application.ActivityLifecycleCallbacks {
    var startedCount = 0
        private set

    /**
     * Post-increment: the log fires only on the step from 0 to 1.
     */
    override fun onActivityStarted(activity: Activity) {
        if (startedCount++ == 0) Log.d("ActivityTracker", "应用进入前台: ${activity.localClassName}")
    }

    /**
     * Pre-decrement: logs when the count drops from 1 to 0; switching activities starts the next
     * before stopping the previous, so the count stays above zero.
     */
    override fun onActivityStopped(activity: Activity) {
        if (--startedCount == 0) Log.d("ActivityTracker", "应用进入后台")
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
