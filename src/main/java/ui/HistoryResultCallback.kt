/*
 * Takes one fetchReadingHistory outcome. Id 1 toasts the error text and stops. Any other id casts
 * the result to the records, puts them in a fresh adapter and switches which view is visible.
 */
package ui

import android.view.View
import android.widget.Toast
import com.example.myapplication.ReadingHistoryActivity
import com.example.myapplication.adapter.ReadingHistoryAdapter
import e2.ItemFormatter
import g2.ReadingHistoryItem

/** fetchReadingHistory's callbacks: 0 the records (List<g2.ReadingHistoryItem>) or the empty state; 1 the error String. */
class HistoryResultCallback(private val activity: ReadingHistoryActivity, private val id: Int) : (Any?) -> Unit {
    override fun invoke(result: Any?) {
        if (id == 1) {
            Toast.makeText(activity, "加载阅读历史失败: $result", Toast.LENGTH_SHORT).show()
            return
        }
        @Suppress("UNCHECKED_CAST")
        val items = result as List<ReadingHistoryItem>
        activity.rvReadingHistory.adapter = ReadingHistoryAdapter(items, ItemFormatter(15))
        // The two visibilities are always opposite. An empty list shows only the empty state, and
        // three records show only the list.
        activity.rvReadingHistory.visibility = if (items.isEmpty()) View.GONE else View.VISIBLE
        activity.emptyStateLayout.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
    }
}
