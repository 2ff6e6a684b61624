/*
 * Loads a user's profile data off the main thread and writes it into the profile screen's views.
 * invoke runs fetch, which makes a blocking get_user_info call on the IO dispatcher, and hands any
 * non-null result to show. Every failure becomes null, and then nothing on the screen changes: a
 * network error, an unreadable body, or a code other than 1.
 */
package c4

import com.example.myapplication.UserProfileActivity
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import network.ApiRequestFactory
import okhttp3.Request
import org.json.JSONObject

/**
 * Coroutine block: reads get_user_info and shows VIP, level, experience, tickets and title on the
 * profile. [completion] is unused.
 */
class UserInfoLoader(
    private val activity: UserProfileActivity,
    private val userId: String,
    private val token: String,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // show touches views, so the scope that runs this block must use the main thread; only
        // fetch switches to IO, and withContext returns to the caller's dispatcher.
        fetch(activity, userId, token)?.let { show(activity, it) }
    }

    companion object {
        /** The `data` of get_user_info, or null when the request fails. */
        suspend fun fetch(activity: UserProfileActivity, userId: String, token: String): JSONObject? =
            withContext(Dispatchers.IO) {
                // runCatching turns network, I/O and JSON parse errors into null instead of
                // throwing them out of the coroutine.
                runCatching {
                    val url = ApiRequestFactory.build(4, "get_user_info", mapOf("user_id" to userId, "user_token" to token))
                    val json = activity.comicApiService.client.newCall(Request.Builder().url(url).build()).execute()
                        .use { JSONObject(it.body?.string().orEmpty()) }
                    if (json.optInt("code") == 1) json.optJSONObject("data") else null
                }.getOrNull()
            }

        /** Shows the get_user_info [d] on the profile (main thread). */
        fun show(activity: UserProfileActivity, d: JSONObject) = with(activity) {
            val exp = d.optInt("exp")
            val toNext = d.optInt("exp_to_next")
            updateVipTag(d.optString("vip"), d.optString("viptime"))
            tvUserLevel.text = "Lv.${d.optInt("level")}"
            // The bar covers the whole current level. With exp 30 and exp_to_next 70, max is 100,
            // progress is 30, and the text reads 经验 30/100.
            expProgressBar.max = exp + toNext
            expProgressBar.progress = exp
            tvExpInfo.text = "经验 $exp/${exp + toNext}"
            tvExpToNext.text = "距下一级 $toNext"
            tvTicket.text = "月票 ${d.optInt("ticket")}"
            // optString would turn a JSON null into the text "null", so the explicit isNull check
            // shows an empty title instead.
            tvUserTitle.text = if (d.isNull("title")) "" else d.optString("title")
        }
    }
}
