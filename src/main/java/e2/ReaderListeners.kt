package e2

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.widget.Toast
import com.example.myapplication.ChapterReadActivity

/** The reader's comment input: commenting needs a login, so a logged-out tap prompts for one. */
class CommentTouchListener(private val activity: ChapterReadActivity) : View.OnTouchListener {
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        if (activity.sharedPreferencesManager.isLoggedIn()) return false
        if (event.action == MotionEvent.ACTION_UP) Toast.makeText(activity, "请先登录", Toast.LENGTH_SHORT).show()
        return true
    }
}

/** The pages: a tap shows or hides both toolbars; scrolling is left to the list. */
class ImagesTouchListener(private val activity: ChapterReadActivity) : View.OnTouchListener {
    private val detector = GestureDetector(activity, object : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapUp(e: MotionEvent): Boolean {
            val show = activity.topToolbar.visibility != View.VISIBLE
            val visibility = if (show) View.VISIBLE else View.GONE
            activity.topToolbar.visibility = visibility
            activity.bottomToolbar.visibility = visibility
            return true
        }
    })

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        detector.onTouchEvent(event)
        return false
    }
}

/** The unlock dialog was cancelled (back or outside): without a configured delay that also leaves the reader. */
class DialogCancelListener(private val activity: ChapterReadActivity) : DialogInterface.OnCancelListener {
    override fun onCancel(dialog: DialogInterface?) {
        activity.unlockDialog = null
        if (activity.adDelaySeconds == 0) activity.finish()
    }
}

/** add_read_record answered (gets its msg): the page sent is logged. */
class RecordCallback(private val page: Int, private val totalPages: Int) : (Any?) -> Unit {
    override fun invoke(msg: Any?) {
        android.util.Log.d("ChapterReadActivity", "阅读记录同步成功: $page/$totalPages $msg")
    }
}
