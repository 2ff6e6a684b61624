/*
 * Hands the whole OkHttp callback to a ComicResponseCallback. Its error message shows as a short
 * toast, and its data, a JSONObject, goes to the lambda, which switches the author screen by
 * status.
 */
package callback

import android.view.View
import android.widget.TextView
import android.widget.Toast
import com.bd.tool.R
import com.example.myapplication.CertifiedAuthorActivity
import h2.ComicResponseCallback
import okhttp3.Callback
import org.json.JSONObject

/**
 * 3: the answer of check_author_verification_status — status 0 (not applied) shows the form,
 * 1 (pending) and 2 (verified) a message in its place.
 */
class AuthStatusCallback(activity: CertifiedAuthorActivity, id: Int) : Callback by ComicResponseCallback<JSONObject>(
    { msg -> Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show() }, null, { data ->
        when (val status = data.optInt("status")) {
            0 -> activity.showVerificationForm()
            else -> {
                // Every status except 0 lands here: 1 shows the pending text, and 2 or any other
                // value shows the verified text.
                activity.findViewById<View>(R.id.content_layout).visibility = View.VISIBLE
                activity.findViewById<TextView>(R.id.tv_auth_status).apply {
                    text = if (status == 1) "认证审核中，请耐心等待" else "您已通过作者认证"
                    visibility = View.VISIBLE
                }
            }
        }
    }, 18
)
