// Backend stand-in data: the records loaded from seed.json and everything the app writes while the server runs.
package stubserver

import com.google.gson.Gson
import java.text.SimpleDateFormat
import java.util.Date

class Named(var id: String = "", var name: String = "")

class User(
    var id: String = "", var username: String = "", var tel: String = "", var email: String = "",
    var password: String = "", var nickname: String = "", var gender: String = "0", var sign: String = "",
    var level: Int = 1, var exp: Int = 0, var title: String? = null, var coin: Int = 0, var ticket: Int = 0,
    var token: String? = null, var author: Int = 0, var follows: MutableList<String> = mutableListOf(),
    var ticketDay: String? = null, var authorForm: Map<String, String>? = null
)

class Chapter(var id: String = "", var name: String = "", var pages: List<String> = listOf(), var time: String = "")

class Comic(
    var id: String = "", var title: String = "", var author: String = "", var description: String = "",
    var category: String = "", var tags: List<String> = listOf(), var serialize: String = "连载",
    var chapters: List<String> = listOf(), var pages: Int = 3, var views: Int = 0, var day: Int = 0, var week: Int = 0,
    var favorites: Int = 0, var tickets: Int = 0, var updated: String = "", var owner: String? = null,
    var cover: String? = null, var chs: MutableList<Chapter> = mutableListOf()
)

class Post(
    var id: String = "", var category: String = "", var user: String = "", var content: String = "",
    var comic: String? = null, var likes: Int = 0, var time: String = ""
)

class Comment(
    var id: String = "", var post: String = "", var user: String = "", var content: String = "",
    var reply: String? = null, var time: String = "", var comic: String? = null
)

class Fav(var user: String = "", var comic: String = "", var seen: Int = 0)
class Record(var user: String = "", var comic: String = "", var chapter: String = "", var page: Int = 1, var total: Int = 0, var time: String = "")
class Task(var id: String = "", var title: String = "", var description: String = "", var kind: String = "", var target: Int = 1, var reward: Int = 0)
class AppInfo(var version: String = "", var content: String = "", var force: Boolean = false, var size: Int = 0)
class AdInfo(var max_views_per_day: Int = 0, var ad_delay_seconds: Int = 0)
class BulkPosts(var category: String = "", var users: List<String> = listOf(), var count: Int = 0, var text: String = "", var time: String = "")

/** The whole state; seed.json fills it, the actions change it. */
class Store(
    var categories: List<Named> = listOf(), var tags: List<Named> = listOf(), var circleCategories: List<Named> = listOf(),
    var users: MutableList<User> = mutableListOf(), var comics: MutableList<Comic> = mutableListOf(),
    var banners: List<String> = listOf(), var favorites: MutableList<Fav> = mutableListOf(),
    var records: MutableList<Record> = mutableListOf(), var tasks: List<Task> = listOf(),
    var app: AppInfo = AppInfo(), var ad: AdInfo = AdInfo(), var posts: MutableList<Post> = mutableListOf(),
    var bulkPosts: BulkPosts? = null, var comments: MutableList<Comment> = mutableListOf()
) {
    /** token -> user id; the seed's tokens stay valid, each login adds one. */
    @Transient var tokens = mutableMapOf<String, String>()
    /** Uploaded files by image name. */
    @Transient var uploads = mutableMapOf<String, ByteArray>()
    /** "user|day|chapter" for each chapter read, for the daily reading task. */
    @Transient var reads = mutableSetOf<String>()
    @Transient var nextId = 0

    fun user(id: String?) = users.firstOrNull { it.id == id }
    fun comic(id: String?) = comics.firstOrNull { it.id == id }
    fun chapter(id: String?) = comics.firstNotNullOfOrNull { c -> c.chs.firstOrNull { it.id == id }?.let { c to it } }
    fun tokenUser(uid: String?, token: String?) = user(uid)?.takeIf { token != null && tokens[token] == uid }
    fun newId(): String = (++nextId).toString()

    companion object {
        fun now(): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date())
        fun today(): String = now().take(10)

        fun load(): Store {
            val text = Store::class.java.getResourceAsStream("/stubserver/seed.json")!!.reader(Charsets.UTF_8).readText()
            return Gson().fromJson(text, Store::class.java).apply {
                users.forEach { u -> u.token?.let { tokens[it] = u.id } }
                comics.forEach { c ->
                    c.chapters.forEachIndexed { i, name ->
                        val cid = c.id + "%02d".format(i + 1)
                        c.chs.add(Chapter(cid, name, (1..c.pages).map { "page_${cid}_$it" }, c.updated))
                    }
                }
                // New ids continue after the largest numeric id of the seed.
                nextId = (users.map { it.id } + comics.flatMap { c -> c.chs.map { it.id } + c.id } + posts.map { it.id } + comments.map { it.id })
                    .mapNotNull { it.toIntOrNull() }.maxOrNull() ?: 0
                bulkPosts?.let { b ->
                    for (i in 1..b.count) posts.add(Post(newId(), b.category, b.users[i % b.users.size], b.text + i, null, i % 7, b.time))
                }
            }
        }
    }
}
