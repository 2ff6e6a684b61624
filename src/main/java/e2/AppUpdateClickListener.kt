/*
 * Starts the APK download into the cache directory or closes the screen; the activity's
 * downloading flag blocks a second download while one runs and is cleared on success and on
 * failure.
 */
package e2

import android.view.View
import android.widget.Toast
import androidx.core.content.FileProvider
import com.example.myapplication.AppUpdateActivity
import j2.DownloadTask
import java.io.File

/**
 * AppUpdateActivity's clicks: 0 downloads the update (progress into the bar) and then asks to
 * install it; 1 goes back unless the update is forced.
 */
class AppUpdateClickListener(private val activity: AppUpdateActivity, private val id: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        if (id == 1) {
            if (!activity.forceUpdate) activity.finish()
            return
        }
        val url = activity.downloadUrl
        // A download already running or a missing URL makes the click do nothing.
        if (activity.downloading || url.isNullOrEmpty()) return
        activity.downloading = true
        activity.progressBar.progress = 0
        activity.downloadTask = DownloadTask(url, File(activity.cacheDir, "update.apk"), { activity.progressBar.progress = it }, { file ->
            activity.downloading = false
            // The authority packageName + ".fileprovider" must match a FileProvider declared in
            // the manifest, or getUriForFile throws IllegalArgumentException.
            val uri = FileProvider.getUriForFile(activity, activity.packageName + ".fileprovider", file)
            activity.apkUri = uri
            activity.installApk(uri)
        }, { msg ->
            activity.downloading = false
            Toast.makeText(activity, "下载失败: $msg", Toast.LENGTH_SHORT).show()
        }).start()
    }
}
