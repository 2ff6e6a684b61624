package ui

import android.content.Intent
import android.view.View
import com.example.myapplication.BookshelfActivity
import com.example.myapplication.CircleActivity
import com.example.myapplication.MainActivity
import com.example.myapplication.PublishPostActivity
import com.example.myapplication.UserProfileActivity

/**
 * The circle screen's clicks: 0 publish a post in the shown category ("All" passes none);
 * 1-4 bottom navigation home, bookshelf, circle (this screen), my.
 */
class CircleNavClickListener(private val activity: CircleActivity, private val id: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (id) {
            0 -> activity.categories.getOrNull(activity.currentPage - 1).let {
                activity.startActivity(Intent(activity, PublishPostActivity::class.java)
                    .putExtra("category_id", it?.id).putExtra("category_name", it?.name))
            }
            1 -> activity.startActivity(Intent(activity, MainActivity::class.java))
            2 -> activity.startActivity(Intent(activity, BookshelfActivity::class.java))
            4 -> activity.startActivity(Intent(activity, UserProfileActivity::class.java))
        }
    }
}
