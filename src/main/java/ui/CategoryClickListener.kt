package ui

import android.view.View
import androidx.viewpager2.widget.ViewPager2
import com.bd.tool.R
import com.example.myapplication.CircleActivity

/** A tap on the circle's category tab [index] shows that category's page. */
class CategoryClickListener(private val activity: CircleActivity, private val index: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        activity.findViewById<ViewPager2>(R.id.circle_viewpager).currentItem = index
    }
}
