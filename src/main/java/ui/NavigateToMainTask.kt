package ui

import android.content.Intent
import com.example.myapplication.MainActivity
import com.example.myapplication.TransitionActivity

/** Id 0: the maxWaitMillis fallback, which proceeds as if loading had finished; id 1: opens home. */
class NavigateToMainTask(private val activity: TransitionActivity, private val id: Int) : Runnable {
    override fun run() {
        if (id == 0) return activity.proceedToMain()
        if (activity.isFinishing) return
        activity.startActivity(Intent(activity, MainActivity::class.java))
        activity.finish()
    }
}
