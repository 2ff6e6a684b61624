/*
 * Routes each click on the profile screen by the id fixed at construction. Most ids only start
 * another activity through open. Share fetches a URL in a coroutine first, the my tab reselects
 * its own navigation item, and logout wipes the stored session and resets the shown user fields.
 */
package e2

import android.content.Intent
import android.view.View
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.example.myapplication.BookshelfActivity
import com.example.myapplication.CircleActivity
import com.example.myapplication.DailyTaskActivity
import com.example.myapplication.MainActivity
import com.example.myapplication.MyActivity
import com.example.myapplication.MyInfoActivity
import com.example.myapplication.PublishComicActivity
import com.example.myapplication.ReadingHistoryActivity
import com.example.myapplication.UserProfileActivity
import j2.LocalStore
import kotlinx.coroutines.launch

/**
 * The profile's clicks by id: 0 my info; 1 share; 2 floating window (创作中心); 3-6 bottom navigation
 * home, bookshelf, circle, my (this screen); 7 avatar, 8 username, 10 signature (my info when logged
 * in, else login); 9 login prompt; 11 logout; 12 reading history (option item 1); 13 daily tasks.
 */
class NavClickListener(private val activity: UserProfileActivity, private val id: Int) : View.OnClickListener {

    override fun onClick(v: View?) {
        val a = activity
        when (id) {
            0 -> open(MyInfoActivity::class.java)
            // Runs on the activity's lifecycle scope, so the share request is cancelled if the
            // screen is destroyed. A failed fetch resumes with null, which lands in the toast
            // branch.
            1 -> a.lifecycleScope.launch {
                val url = UserProfileActivity.fetchShareConfig(a) as? String
                if (url.isNullOrEmpty()) {
                    Toast.makeText(a, "获取分享链接失败", Toast.LENGTH_SHORT).show()
                } else {
                    val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url)
                    a.startActivity(Intent.createChooser(send, "分享到"))
                }
            }
            2 -> open(PublishComicActivity::class.java)
            3 -> open(MainActivity::class.java)
            4 -> open(BookshelfActivity::class.java)
            5 -> open(CircleActivity::class.java)
            // This screen is the my tab, so it only reselects that item instead of starting an
            // activity.
            6 -> a.selectNavItem(a.navItemMy)
            // Login state is read at click time, so a login made elsewhere takes effect without
            // rebuilding the listener.
            7, 8, 10 -> open(if (LocalStore.getInstance(a).isLoggedIn()) MyInfoActivity::class.java else MyActivity::class.java)
            9 -> open(MyActivity::class.java)
            11 -> {
                val editor = LocalStore.getInstance(a).editor
                // Every key is queued on one editor and written by the single apply below.
                SESSION_KEYS.forEach { editor.remove(it) }
                editor.apply()
                a.tvUserLevel.text = ""
                a.tvExpInfo.text = ""
                a.tvExpToNext.text = ""
                a.tvTicket.text = ""
                a.expProgressBar.progress = 0
                a.updateUserInfoView()
                Toast.makeText(a, "已退出登录", Toast.LENGTH_SHORT).show()
            }
            12 -> open(ReadingHistoryActivity::class.java)
            13 -> open(DailyTaskActivity::class.java)
        }
    }

    /**
     * Plain explicit intent with no flags or extras.
     */
    private fun open(cls: Class<*>) = activity.startActivity(Intent(activity, cls))

    /**
     * A key missing from this list would outlive logout.
     */
    companion object {
        /** What UserSession.parseLoginResponse and the avatar lookup store for the logged-in user. */
        private val SESSION_KEYS = listOf("user_id", "token", "uclt", "username", "nickname", "email", "tel",
            "vip", "viptime", "coin", "ticket", "avatar", "avatar_url")
    }
}
