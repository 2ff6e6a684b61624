package e2

import android.content.Context
import android.content.Intent
import com.example.myapplication.ComicDetailActivity
import com.example.myapplication.SearchActivity
import com.google.gson.Gson
import model.Comic

/**
 * SearchActivity's callbacks by id: 0/1 open the tapped comic (daily pick / search result);
 * 2/3 search result List<model.Comic> / error String; 4/5 daily picks / error; 6 a history
 * keyword searched again; 7 a history keyword deleted, and the history saved.
 */
@Suppress("UNCHECKED_CAST")
class SearchCallback(private val activity: SearchActivity, private val id: Int) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        when (id) {
            0, 1 -> activity.startActivity(
                Intent(activity, ComicDetailActivity::class.java).putExtra("comic_id", (value as Comic).id))
            2 -> (value as List<Comic>).let { if (it.isEmpty()) activity.showNoResults() else activity.showResults(it) }
            4 -> activity.showRecommended(value as List<Comic>)
            3, 5 -> activity.showError(value.toString())
            6 -> {
                activity.searchEditText.setText(value as String)
                activity.performSearch(value)
            }
            7 -> {
                activity.searchHistory.remove(value)
                activity.getSharedPreferences("search_history_prefs", Context.MODE_PRIVATE).edit()
                    .putString("search_history", Gson().toJson(activity.searchHistory)).apply()
                activity.searchHistoryAdapter.historyList = activity.searchHistory
                activity.searchHistoryAdapter.notifyDataSetChanged()
                activity.updateHistoryVisibility()
            }
        }
    }
}
