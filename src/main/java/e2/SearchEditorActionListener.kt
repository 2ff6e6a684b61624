package e2

import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import android.widget.Toast
import com.example.myapplication.SearchActivity

/** Runs the search on the keyboard's search or enter key; an empty keyword or a repeat within debounceMillis searches nothing. */
class SearchEditorActionListener(private val activity: SearchActivity) : TextView.OnEditorActionListener {
    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        if (actionId != EditorInfo.IME_ACTION_SEARCH && event?.keyCode != KeyEvent.KEYCODE_ENTER) return false
        val keyword = activity.searchEditText.text.toString().trim()
        val now = System.currentTimeMillis()
        if (keyword.isEmpty()) Toast.makeText(activity, "请输入搜索关键词", Toast.LENGTH_SHORT).show()
        else if (now - activity.searchTimestamp >= activity.debounceMillis) {
            activity.searchTimestamp = now
            activity.performSearch(keyword)
        }
        return true
    }
}
