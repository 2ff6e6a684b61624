/*
 * Form for publishing a new comic with a name, description, category, tag and cover image.
 * Category and tag come back from CategorySelectionActivity and TagSelectionActivity as id and
 * name extras. The cover comes from the system image picker, opened straight away when the storage
 * permission is held, or from onRequestPermissionsResult once it is granted. publishComic checks
 * the name and category and posts everything as a multipart form. Its success handler reopens
 * PublishComicActivity with CLEAR_TOP and closes this screen.
 */
package com.example.myapplication

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.bd.tool.R
import h2.ComicResponseCallback
import network.ApiRequestFactory
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import b5.lastToast
import b5.lastToastTime
import h2.ComicApiService
import j2.LocalStore

class PublishNewComicActivity : AppCompatActivity() {

    private lateinit var comicNameEditText: EditText
    private lateinit var descriptionEditText: EditText
    private lateinit var categorySelectionLayout: LinearLayout
    private lateinit var selectedCategoryText: TextView
    private lateinit var tagSelectionLayout: LinearLayout
    private lateinit var selectedTagText: TextView
    private lateinit var coverImage: ImageView
    private lateinit var publishButton: Button
    private lateinit var comicApiService: ComicApiService
    private lateinit var sharedPreferencesManager: LocalStore
    /**
     * Stays null until the picker returns an image; while it is null, no cover part is sent.
     */
    private var coverImageUri: Uri? = null
    private lateinit var backButton: ImageView
    /**
     * Empty until the picker returns; publishComic refuses to send without a category.
     */
    private var categoryId = ""
    /**
     * Empty until the picker returns; it is sent as an empty string when no tag was chosen.
     */
    private var tagId = ""
    /**
     * Same value as the literal code used for the category picker, so both kinds of result arrive
     * with request code 1.
     */
    private val REQUEST_CODE_PICK_IMAGE = 1
    /**
     * Used only for the permission request, which is a separate channel from activity results, so
     * sharing the value 2 with the tag picker does not mix them.
     */
    private val REQUEST_CODE_PERMISSION = 2

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        supportActionBar?.hide()

        setContentView(R.layout.activity_publish_new_comic)

        comicApiService = ComicApiService()
        sharedPreferencesManager = LocalStore.getInstance(this)

        backButton = findViewById(R.id.iv_back)

        findViewById<TextView>(R.id.tv_title).text = "发布新漫画"

        comicNameEditText = findViewById(R.id.et_comic_name)
        descriptionEditText = findViewById(R.id.et_comic_description)
        categorySelectionLayout = findViewById(R.id.ll_category_selection)
        selectedCategoryText = findViewById(R.id.tv_selected_category)
        tagSelectionLayout = findViewById(R.id.ll_tag_selection)
        selectedTagText = findViewById(R.id.tv_selected_tag)
        coverImage = findViewById(R.id.iv_cover_image)
        publishButton = findViewById(R.id.btn_publish)

        backButton.setOnClickListener {
            Eclick.alpha(it)
            finish()
        }

        categorySelectionLayout.setOnClickListener {
            Eclick.alpha(it)
            val intent = Intent(
                this@PublishNewComicActivity,
                CategorySelectionActivity::class.java
            )
            startActivityForResult(intent, 1)
        }

        tagSelectionLayout.setOnClickListener {
            Eclick.alpha(it)
            val intent = Intent(
                this@PublishNewComicActivity,
                TagSelectionActivity::class.java
            )
            startActivityForResult(intent, 2)
        }

        coverImage.setOnClickListener {
            Eclick.alpha(it)
            // 检查权限
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                // 请求权限
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf<String?>(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    REQUEST_CODE_PERMISSION
                )
            } else {
                // 已有权限，直接选择图片
                val intent = Intent(
                    Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                )
                startActivityForResult(intent, REQUEST_CODE_PICK_IMAGE)
            }
        }

        publishButton.setOnClickListener {
            Eclick.alpha(it)
            publishComic()
        }

        Log.d("PublishNewComicActivity", "发布新漫画界面已打开")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A result with code 1 also reaches the category branch below; each branch acts only on
        // what it finds, a data Uri here and an id extra there.
        if (requestCode == REQUEST_CODE_PICK_IMAGE && resultCode == RESULT_OK) {
            if (data != null && data.data != null) {
                coverImageUri = data.data
                coverImage.setImageURI(coverImageUri)
                Log.d("PublishNewComicActivity", "封面图片已选择")
            }
        }
        // The category (request 1) and tag (request 2) pickers return an id and a name.
        val id = data?.getStringExtra("id")
        // Needs both RESULT_OK and an id; a missing name still stores the id and leaves the label
        // empty.
        if (resultCode == RESULT_OK && id != null) {
            val name = data?.getStringExtra("name")
            if (requestCode == 1) {
                categoryId = id
                selectedCategoryText.text = name
            } else if (requestCode == 2) {
                tagId = id
                selectedTagText.text = name
            }
        }
    }

    /** Sends the comic with its cover (empty name or no category refused), then returns to my works. */
    private fun publishComic() {
        val name = comicNameEditText.text.toString().trim()
        // The name is checked first, so with both fields missing only the name prompt shows.
        val refusal = if (name.isEmpty()) "请输入漫画名称" else if (categoryId.isEmpty()) "请选择分类" else null
        if (refusal != null) {
            Toast.makeText(this, refusal, Toast.LENGTH_SHORT).show()
            return
        }
        // A missing stored id or token is sent as an empty string rather than left out.
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("user_id", sharedPreferencesManager.getUserId() ?: "")
            .addFormDataPart("user_token", sharedPreferencesManager.getUserToken() ?: "")
            .addFormDataPart("name", name)
            .addFormDataPart("description", descriptionEditText.text.toString().trim())
            .addFormDataPart("category_id", categoryId)
            .addFormDataPart("tag_id", tagId)
        // The whole image is read into memory; a null Uri or a null stream skips the cover part,
        // and use closes the stream even if reading throws.
        coverImageUri?.let { contentResolver.openInputStream(it) }?.use { it.readBytes() }?.let {
            body.addFormDataPart("cover", "cover.jpg", it.toRequestBody("image/*".toMediaType()))
        }
        val request = Request.Builder().url(ApiRequestFactory.build(4, "publish_comic", null)).post(body.build()).build()
        // The first lambda shows a failure message with the text it receives; the second shows the
        // message it receives and then navigates away.
        comicApiService.client.newCall(request).enqueue(ComicResponseCallback<String>({ msg ->
            Toast.makeText(this, "发布失败: $msg", Toast.LENGTH_SHORT).show()
        }, comicApiService, { msg ->
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
            // With FLAG_ACTIVITY_CLEAR_TOP and a PublishComicActivity already in the stack, the
            // activities above it are closed and, under the standard launch mode, it is recreated,
            // so its onCreate loads the works list again.
            startActivity(Intent(this, PublishComicActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
            finish()
        }, 1))
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String?>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_CODE_PERMISSION) {
            // An empty grantResults means the request was interrupted, and it is treated the same
            // as a refusal.
            if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // 权限已授予，选择图片
                val intent = Intent(
                    Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                )
                startActivityForResult(intent, REQUEST_CODE_PICK_IMAGE)
            } else {
                // Uses the same shared 500 ms throttle as the login prompt in
                // PublishComicActivity, so a refusal within 500 ms of that prompt shows nothing.
                val currentTimeMillis = System.currentTimeMillis()
                if (currentTimeMillis - lastToastTime >= 500L) {
                    lastToast?.cancel()
                    lastToast = Toast.makeText(this@PublishNewComicActivity, "需要存储权限才能选择图片", Toast.LENGTH_SHORT)
                    lastToast?.show()
                    lastToastTime = currentTimeMillis
                }
            }
        }
    }

    companion object {
        const val defaultValue: Int = 0
    }
}
