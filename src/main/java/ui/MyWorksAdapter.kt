/*
 * Lists the user's works as rows built from JSON objects passed in through setWorks, which
 * replaces the whole list and redraws every row. Each bound row reads id, title, author, status
 * and chapter_count with opt lookups, so a missing key shows as empty text or 0. The edit and
 * add-chapter areas open another screen with the work's id and title as extras. The delete area
 * asks for confirmation, then sends delete_work with the stored user id and token.
 */
package ui

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.bd.tool.R
import com.example.myapplication.AddChapterActivity
import com.example.myapplication.ChapterManagementActivity
import com.example.myapplication.Eclick
import com.example.myapplication.MyWorkViewHolder
import com.example.myapplication.PublishComicActivity
import h2.ComicApiService
import h2.ComicResponseCallback
import j2.LocalStore
import network.ApiRequestFactory
import okhttp3.Request
import org.json.JSONObject

/** The user's works (get_my_works items); each row opens its chapters, adds a chapter or deletes the work. */
class MyWorksAdapter(private val activity: PublishComicActivity) : RecyclerView.Adapter<MyWorkViewHolder>() {
    /**
     * Reading is public but writing is private, so only setWorks replaces the list, and it always
     * follows with notifyDataSetChanged.
     */
    var works: List<JSONObject> = emptyList()
        private set

    fun setWorks(list: List<JSONObject>) {
        works = list
        notifyDataSetChanged()
    }

    override fun getItemCount() = works.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        MyWorkViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_my_work, parent, false))

    override fun onBindViewHolder(holder: MyWorkViewHolder, position: Int) {
        val work = works[position]
        val id = work.optString("id")
        val name = work.optString("title")
        holder.tvWorkName.text = name
        holder.tvWorkAuthor.text = "作者：${work.optString("author")}"
        // For example, status 连载 with 12 chapters reads "连载 · 共12话".
        holder.tvWorkStatus.text = "${work.optString("status")} · 共${work.optInt("chapter_count")}话"
        holder.editWorkLayout.setOnClickListener { open(it, ChapterManagementActivity::class.java, id, name) }
        holder.itemView.findViewById<View>(R.id.ll_add_chapter).setOnClickListener { open(it, AddChapterActivity::class.java, id, name) }
        holder.deleteWorkLayout.setOnClickListener {
            Eclick.alpha(it)
            AlertDialog.Builder(activity).setTitle("删除作品").setMessage("确定删除《$name》吗？")
                .setPositiveButton("删除") { _, _ -> delete(id) }
                .setNegativeButton("取消", null).show()
        }
    }

    private fun open(view: View, target: Class<*>, id: String, name: String) {
        Eclick.alpha(view)
        activity.startActivity(Intent(activity, target).putExtra("comicId", id).putExtra("comicName", name))
    }

    private fun delete(id: String) {
        val store = LocalStore.getInstance(activity)
        val url = ApiRequestFactory.build(4, "delete_work",
            mapOf("user_id" to store.getUserId(), "user_token" to store.getUserToken(), "id" to id))
        val toast = { msg: String -> Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show() }
        // The request is enqueued on OkHttp. The callback gets the toast lambda and a second
        // lambda that toasts a message and then calls loadMyWorks, which is how the rows refresh
        // after a delete.
        ComicApiService().client.newCall(Request.Builder().url(url).build())
            .enqueue(ComicResponseCallback<String>(toast, null, { msg -> toast(msg); activity.loadMyWorks() }, 1))
    }
}
