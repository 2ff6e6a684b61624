package ui

import android.view.View
import android.widget.Toast
import com.example.myapplication.ReadingHistoryActivity
import com.example.myapplication.adapter.ReadingHistoryAdapter
import e2.ItemFormatter
import g2.ReadingHistoryItem

/** fetchReadingHistory's callbacks: 0 the records (List<g2.ReadingHistoryItem>) or the empty state; 1 the error String. */
class HistoryResultCallback(private val activity: ReadingHistoryActivity, private val id: Int) : (Any?) -> Unit {
    override fun invoke(p1: Any?) {
        val a = activity
        if (id == 1) {
            Toast.makeText(a, "加载阅读历史失败: $p1", Toast.LENGTH_SHORT).show()
            return
        }
        @Suppress("UNCHECKED_CAST")
        val items = p1 as List<ReadingHistoryItem>
        a.rvReadingHistory.adapter = ReadingHistoryAdapter(items, ItemFormatter(15))
        a.rvReadingHistory.visibility = if (items.isEmpty()) View.GONE else View.VISIBLE
        a.emptyStateLayout.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
    }
}
