package e2

import android.util.Log
import com.bd.tool.R
import com.example.myapplication.UserProfileActivity

/** fetchAvatar's error callback (gets the error String); 2: the profile keeps the default avatar. */
class AvatarErrorListener(private val activity: UserProfileActivity, private val id: Int) : (Any?) -> Unit {
    override fun invoke(error: Any?) {
        Log.w("UserProfileActivity", "获取头像失败: $error")
        activity.ivAvatar.setImageResource(R.mipmap.apptb)
    }
}
