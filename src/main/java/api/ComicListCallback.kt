package api

import android.util.Log
import h2.ComicApiService
import h2.ComicApiService.Companion.ui
import java.io.IOException
import model.Comic
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject

/**
 * Answers a `comic_list` page request of CategoryActivity: [onSuccess] gets the page's comics,
 * [onError] the failure (server msg as the message); both on the main thread.
 */
class ComicListCallback(
    private val onError: (Exception) -> Unit,
    svc: ComicApiService,
    private val category: String,
    private val serialize: String,
    private val page: Int,
    private val onSuccess: (List<Comic>) -> Unit
) : Callback {

    override fun onFailure(call: Call, e: IOException) = ui { onError(e) }

    override fun onResponse(call: Call, response: Response) {
        try {
            val json = JSONObject(response.use { it.body?.string().orEmpty() })
            if (json.optInt("code") != 1) throw IOException(json.optString("msg", "请求失败"))
            val comics = ComicApiService.comics(json.optJSONArray("data"))
            Log.d("ComicListCallback", "分类[$category] 状态[$serialize] 第${page}页: ${comics.size}部")
            ui { onSuccess(comics) }
        } catch (e: Exception) {
            ui { onError(e) }
        }
    }
}
