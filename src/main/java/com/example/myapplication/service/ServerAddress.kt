package com.example.myapplication.service

import j2.LocalStore
import network.ApiRequestFactory

object ServerAddress {
    /** The update-count event stream of the logged-in user, built when read. */
    val COMIC_UPDATES_STREAM: String
        get() = ApiRequestFactory.BASE + "/app_api/comic_update.php?action=stream&uid=" +
            (LocalStore.current()?.getUserId() ?: "")
}
