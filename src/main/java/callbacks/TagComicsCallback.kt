package callbacks

import com.example.myapplication.MainActivity
import model.Comic

/** Answers MainActivity's tag page request: 8 gets the page's List<Comic>, 11 the error message. */
class TagComicsCallback(private val activity: MainActivity, private val id: Int) : (Any?) -> Unit {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(result: Any?) {
        when (id) {
            8 -> activity.showTagComics(result as List<Comic>)
            11 -> activity.showTagError(result as String)
        }
    }
}
