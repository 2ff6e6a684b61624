package com.example.myapplication

import androidx.startup.InitializationProvider
import org.robolectric.Robolectric

/**
 * The manifest's application under Robolectric, which never creates manifest providers: before
 * [MainApplication.onCreate] it runs androidx.startup's provider as Android does at process start,
 * so WorkManager is initialised from the manifest's meta-data.
 */
class StartupProviderApp : MainApplication() {
    override fun onCreate() {
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.bd.tool.androidx-startup")
        super.onCreate()
    }
}
