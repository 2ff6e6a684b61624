package j2

import android.app.Activity
import android.widget.Toast

object LoginHelper {
    /** The session says logged in but lacks its id or token: ask the user to log in again. */
    @JvmStatic
    fun onMissingCredentials(activity: Activity) {
        Toast.makeText(activity, "登录信息已失效，请重新登录", Toast.LENGTH_SHORT).show()
    }
}
