/*
 * Screen for writing a text post, optionally tied to a category passed in by the caller and to a
 * related work picked in RelatedWorkSelectionActivity. onCreate reads category_id and
 * category_name from the launching Intent and shows the category row only when a name is present.
 * It also wires the back, publish, add-related and remove-related buttons. publishPost refuses
 * empty text and posts a form with the stored identity and any optional ids that are set. On
 * success it returns RESULT_OK to the caller and closes.
 */
package com.example.myapplication

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.bd.tool.R
import d3.ImageLoader
import h2.ComicApiService
import h2.ComicResponseCallback
import j2.LocalStore
import network.ApiRequestFactory
import okhttp3.FormBody
import okhttp3.Request

class PublishPostActivity : AppCompatActivity() {

    private lateinit var contentEditText: EditText

    private lateinit var addRelatedButton: Button
    private lateinit var relatedWorkLayout: LinearLayout
    private lateinit var relatedTitleText: TextView
    private lateinit var relatedAuthorText: TextView
    private lateinit var removeRelatedButton: Button

    /**
     * Null when no work is attached; set from the picker result, cleared by the remove button, and
     * sent only when non-null.
     */
    private var relatedWorkId: String? = null

    /**
     * Both values come from the launching Intent and never change here; either may be null.
     */
    private var categoryId: String? = null
    private var categoryName: String? = null
    private lateinit var categoryLayout: LinearLayout
    private lateinit var categoryNameText: TextView

    private lateinit var comicApiService: ComicApiService
    private lateinit var sharedPreferencesManager: LocalStore

    private lateinit var backButton: TextView
    private lateinit var confirmPublishButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        supportActionBar?.hide()
        setContentView(R.layout.activity_publish_post)

        comicApiService = ComicApiService()
        sharedPreferencesManager = LocalStore.getInstance(this)

        categoryId = intent.getStringExtra("category_id")
        categoryName = intent.getStringExtra("category_name")

        backButton = findViewById(R.id.btn_back)
        confirmPublishButton = findViewById(R.id.btn_confirm_publish)

        contentEditText = findViewById(R.id.et_content)

        addRelatedButton = findViewById(R.id.btn_add_related)
        relatedWorkLayout = findViewById(R.id.layout_related_work)
        relatedTitleText = findViewById(R.id.tv_related_title)
        relatedAuthorText = findViewById(R.id.tv_related_author)
        removeRelatedButton = findViewById(R.id.btn_remove_related)

        categoryLayout = findViewById(R.id.layout_category)
        categoryNameText = findViewById(R.id.tv_category_name)

        // The row is shown on the name alone; an id without a name is still sent but not
        // displayed.
        if (!categoryName.isNullOrEmpty()) {
            categoryNameText.text = categoryName
            categoryLayout.visibility = View.VISIBLE
        }

        backButton.setOnClickListener {
            Eclick.alpha(it)
            finish()
        }

        confirmPublishButton.setOnClickListener {
            Eclick.alpha(it)
            publishPost()
        }

        addRelatedButton.setOnClickListener {
            Eclick.alpha(it)
            val intent = Intent(this@PublishPostActivity, RelatedWorkSelectionActivity::class.java)
            // Request code 1 is the only one that onActivityResult handles.
            startActivityForResult(intent, 1)
        }

        removeRelatedButton.setOnClickListener {
            Eclick.alpha(it)
            relatedWorkId = null
            relatedWorkLayout.visibility = View.GONE
        }

        if (!categoryName.isNullOrEmpty()) {
            Log.d(
                "PublishPostActivity",
                "发布到分类: " + categoryName + " (ID: " + categoryId + ")"
            )
        }

        Log.d("PublishPostActivity", "添加评论页面已启动")
    }

    /** Sends the text (empty text refused) with the category and the related work; success closes the screen. */
    private fun publishPost() {
        val content = contentEditText.text.toString().trim()
        if (content.isEmpty()) {
            Toast.makeText(this, "请输入内容", Toast.LENGTH_SHORT).show()
            return
        }
        // Unlike the optional fields, the identity fields are always sent, as empty strings when
        // nothing is stored.
        val form = FormBody.Builder().add("user_id", sharedPreferencesManager.getUserId() ?: "")
            .add("user_token", sharedPreferencesManager.getUserToken() ?: "").add("content", content)
        // Optional fields are added only when set, so a post with no category or related work
        // carries neither key.
        categoryId?.let { form.add("category_id", it) }
        relatedWorkId?.let { form.add("related_work_id", it) }
        val request = Request.Builder().url(ApiRequestFactory.build(4, "publish_post", null)).post(form.build()).build()
        comicApiService.client.newCall(request).enqueue(ComicResponseCallback<String>({ error ->
            Toast.makeText(this, "发布失败: $error", Toast.LENGTH_SHORT).show()
        }, comicApiService, { msg ->
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
            // setResult must come before finish for RESULT_OK to reach the activity that started
            // this one for a result.
            setResult(RESULT_OK)
            finish()
        }, 1))
    }

    /** The work picked in RelatedWorkSelectionActivity (request 1) becomes the related work. */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1 && resultCode == RESULT_OK && data != null) {
            // A missing extra yields null: a null id means no related_work_id is sent, but the
            // panel is still shown.
            relatedWorkId = data.getStringExtra("comic_id")
            relatedTitleText.text = data.getStringExtra("comic_name")
            relatedAuthorText.text = data.getStringExtra("comic_author")
            ImageLoader.load(data.getStringExtra("comic_cover")).into(findViewById(R.id.img_related_cover))
            relatedWorkLayout.visibility = View.VISIBLE
        }
    }

    companion object {
        const val defaultValue: Int = 0
    }
}
