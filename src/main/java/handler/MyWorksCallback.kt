/*
 * Sends get_my_works answers through a ComicResponseCallback of kind 14, which turns the data
 * array into a List of JSONObject on the main thread; errors become a short Toast.
 */
package handler

import android.view.View
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.bd.tool.R
import com.example.myapplication.PublishComicActivity
import h2.ComicResponseCallback
import okhttp3.Callback
import org.json.JSONObject
import ui.MyWorksAdapter

/** 5: the answer of get_my_works — the works into the list, or the no-works state when there are none. */
class MyWorksCallback(activity: PublishComicActivity, id: Int) : Callback by ComicResponseCallback<List<JSONObject>>(
    { msg -> Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show() }, null, { works ->
        if (works.isEmpty()) PublishComicActivity.showNoWorksState(activity) else {
            val list = activity.findViewById<RecyclerView>(R.id.rv_my_works)
            // Shows the list and hides the no-works view, which an earlier empty answer may have
            // left visible.
            list.visibility = View.VISIBLE
            activity.findViewById<View>(R.id.ll_no_works).visibility = View.GONE
            (list.adapter as MyWorksAdapter).setWorks(works)
        }
    }, 14
)
