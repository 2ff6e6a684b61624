/*
 * Handles AddChapterActivity's buttons by id; submitting builds a multipart form from the typed
 * name, the user's id and token, the comic id and the images the activity collected, and posts it
 * through comicApiService's client.
 */
package e2

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.MediaStore
import android.view.View
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.example.myapplication.AddChapterActivity
import h2.ComicResponseCallback
import network.ApiRequestFactory
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * AddChapterActivity's clicks: 0 back; 1 pick the chapter's images (after the storage permission);
 * 2 submit the name and the images (empty name or no image refused), then back to the work.
 */
class AddChapterClickListener(private val activity: AddChapterActivity, private val id: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (id) {
            0 -> activity.finish()
            // Without the storage permission this click only requests it; the picker is not
            // opened.
            1 -> if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), activity.permissionRequestCode)
            } else {
                // ACTION_PICK with EXTRA_ALLOW_MULTIPLE lets the user choose several pictures; the
                // result returns under pickImageRequestCode.
                val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                activity.startActivityForResult(intent, activity.pickImageRequestCode)
            }
            else -> submit()
        }
    }

    private fun toast(msg: String) = Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()

    private fun submit() {
        val name = activity.chapterNameInput.text.toString().trim()
        if (name.isEmpty()) return toast("请输入章节名称")
        if (activity.selectedImageUris.isEmpty()) return toast("请选择章节图片")
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("user_id", activity.dataManager.getUserId() ?: "")
            .addFormDataPart("user_token", activity.dataManager.getUserToken() ?: "")
            .addFormDataPart("comic_id", activity.comicId)
            .addFormDataPart("name", name)
        activity.selectedImageUris.forEachIndexed { i, uri ->
            val bytes = activity.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return toast("图片读取失败")
            // Every image goes under the same "images" field, named by its 1-based position, so
            // the third selected one is "3.jpg".
            body.addFormDataPart("images", "${i + 1}.jpg", bytes.toRequestBody("image/*".toMediaType()))
        }
        val request = Request.Builder().url(ApiRequestFactory.build(4, "add_chapter", null)).post(body.build()).build()
        // On failure only a toast shows; on success the returned string is toasted and the screen
        // closes.
        activity.comicApiService.client.newCall(request).enqueue(ComicResponseCallback<String>({ toast("提交失败: $it") }, activity.comicApiService, {
            toast(it)
            activity.finish()
        }, 1))
    }
}
