package com.example.myapplication

import android.content.Context
import android.widget.Toast
import org.json.JSONObject

/** Toasts that show the server's own message (`{"code":1,"msg":"…"}`) where it sent one. */
object ToastUtil {
    private fun json(d: Any?): JSONObject? = try { JSONObject(d.toString()) } catch (e: Exception) { null }

    private fun msg(d: Any?, fallback: String): String = json(d)?.optString("msg")?.takeIf { it.isNotEmpty() } ?: fallback

    /** True when [d] is a response whose code is 1. */
    @JvmStatic
    fun isSuccessResponse(d: Any?): Boolean = json(d)?.optInt("code", 0) == 1

    @JvmStatic
    fun showSuccessToast(ctx: Context, d: Any?, fallback: String) = showErrorToast(ctx, msg(d, fallback))

    @JvmStatic
    fun showErrorToast(ctx: Context, d: Any?, fallback: String) = showErrorToast(ctx, msg(d, fallback))

    @JvmStatic
    fun showErrorToast(ctx: Context, message: String) {
        Toast.makeText(ctx, message, Toast.LENGTH_SHORT).show()
    }
}
