package com.example.myapplication

import j2.LocalStore
import org.json.JSONObject

object UserSession {
    /**
     * Stores the session from the login response `{"code":1,"data":{user_id, token, uclt, username,
     * nickname, email, tel, vip, viptime, coin, ticket, avatar}}` in [LocalStore]; [phone] stands in
     * for a missing tel.
     */
    @JvmStatic
    fun parseLoginResponse(response: String, phone: String) {
        val d = JSONObject(response).optJSONObject("data") ?: JSONObject()
        val store = LocalStore.current() ?: return
        val e = store.editor
        for (key in listOf("user_id", "token", "uclt", "username", "nickname", "email", "vip", "viptime", "avatar")) {
            e.putString(key, d.optString(key))
        }
        e.putString("tel", d.optString("tel").ifEmpty { phone })
            .putInt("coin", d.optInt("coin"))
            .putInt("ticket", d.optInt("ticket"))
            .remove("avatar_url")
            .apply()
    }
}
