package h2

import g2.CirclePost
import h2.ComicApiService.Companion.ui
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject

/**
 * Answers an enqueued request: reads the `{"code":1,"msg":…,"data":…}` envelope and hands [onSuccess],
 * on the main thread, what [kind] says (code other than 1: [onError] gets msg; transport failure:
 * the exception's message):
 * 1 add_read_record: msg String · 3 add_user_ticket: Int, the user's tickets now ·
 * 8 update counts: Map<String, Int> (comic id → new chapters) · 10 comment categories: List<model.CategoryItem> ·
 * 12/13/15/17/19/21/23 rankings, 22 favourites: List<model.Comic> · 14 daily tasks: List<org.json.JSONObject> ·
 * 18 rewarded-ad config: org.json.JSONObject (data) · 20 (0x14) share config: the raw response JSON String ·
 * the userId form: the user's circle posts, List<g2.CirclePost> · the two-argument form: the raw response
 * String whatever its code (for ToastUtil).
 */
class ComicResponseCallback<T>(
    private val onError: (String) -> Unit,
    svc: ComicApiService?,
    private val onSuccess: (T) -> Unit,
    private val kind: Int
) : Callback {

    /** MyInfoFragment: [onSuccess] gets the user's posts as List<g2.CirclePost>. */
    constructor(onError: (String) -> Unit, svc: ComicApiService, userId: String, onSuccess: (T) -> Unit) :
        this(onError, svc, onSuccess, USER_POSTS)

    /** [onSuccess] gets the raw response String, whatever its code. */
    constructor(onSuccess: (T) -> Unit, onError: (String) -> Unit) : this(onError, null, onSuccess, RAW)

    override fun onFailure(call: Call, e: IOException) = ui { onError(e.message ?: "网络错误") }

    override fun onResponse(call: Call, response: Response) {
        val result: Any? = try {
            val text = response.use {
                if (!it.isSuccessful) throw IOException("服务器错误: ${it.code}")
                it.body?.string().orEmpty()
            }
            if (kind == RAW) text else {
                val json = JSONObject(text)
                if (json.optInt("code") != 1) {
                    val msg = json.optString("msg", "请求失败")
                    ui { onError(msg) }
                    return
                }
                parse(json, text)
            }
        } catch (e: Exception) {
            val msg = e.message ?: "解析失败"
            ui { onError(msg) }
            return
        }
        @Suppress("UNCHECKED_CAST")
        ui { onSuccess(result as T) }
    }

    private fun parse(json: JSONObject, text: String): Any? = when (kind) {
        1 -> json.optString("msg")
        3 -> json.optJSONObject("data")?.optInt("ticket") ?: 0
        8 -> json.optJSONObject("data")?.let { d -> d.keys().asSequence().associateWith { d.optInt(it) } } ?: emptyMap<String, Int>()
        10 -> ComicApiService.categories(json.optJSONArray("data"))
        14 -> json.optJSONArray("data").let { a -> (0 until (a?.length() ?: 0)).map { a!!.getJSONObject(it) } }
        18 -> json.optJSONObject("data") ?: JSONObject()
        USER_POSTS -> ComicApiService.GSON.fromJson(json.optJSONArray("data")?.toString() ?: "[]", Array<CirclePost>::class.java).toList()
        0x14 -> text
        else -> ComicApiService.comics(json.optJSONArray("data"))
    }

    companion object {
        private const val RAW = -1
        private const val USER_POSTS = -2
    }
}
