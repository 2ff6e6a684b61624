package com.example.myapplication

import android.content.Context
import android.widget.Toast
import org.json.JSONObject

/** Toasts that show the server's own message (`{"code":1,"msg":"…"}`) where it sent one. */
object ToastUtil {
    private fun json(response: Any?): JSONObject? = try { JSONObject(response.toString()) } catch (e: Exception) { null }

    private fun msg(response: Any?, fallback: String): String = json(response)?.optString("msg")?.takeIf { it.isNotEmpty() } ?: fallback

    /** True when [response] is a response whose code is 1. */
    @JvmStatic
    fun isSuccessResponse(response: Any?): Boolean = json(response)?.optInt("code", 0) == 1

    @JvmStatic
    fun showSuccessToast(ctx: Context, response: Any?, fallback: String) = showErrorToast(ctx, msg(response, fallback))

    @JvmStatic
    fun showErrorToast(ctx: Context, response: Any?, fallback: String) = showErrorToast(ctx, msg(response, fallback))

    @JvmStatic
    fun showErrorToast(ctx: Context, message: String) {
        Toast.makeText(ctx, message, Toast.LENGTH_SHORT).show()
    }
}
