package com.example.myapplication

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.bd.tool.R
import h2.ComicApiService
import j2.LocalStore

class PublishPostActivity : AppCompatActivity() {

    private lateinit var contentEditText: EditText

    private lateinit var addRelatedButton: Button
    private lateinit var relatedWorkLayout: LinearLayout
    private lateinit var relatedTitleText: TextView
    private lateinit var relatedAuthorText: TextView
    private lateinit var removeRelatedButton: Button

    private var relatedWorkId: String? = null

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

        // Both extras are optional. Either one is null when the caller does not pass it.
        categoryId = intent.getStringExtra("category_id")
        categoryName = intent.getStringExtra("category_name")

        backButton = findViewById(R.id.btn_back)
        confirmPublishButton = findViewById(R.id.btn_confirm_publish)

        contentEditText = findViewById(R.id.et_content)

        addRelatedButton = findViewById(R.id.btn_add_related)
        relatedWorkLayout = findViewById(R.id.layout_related_work)
        val relatedCoverImage = findViewById<ImageView>(R.id.img_related_cover)
        relatedTitleText = findViewById(R.id.tv_related_title)
        relatedAuthorText = findViewById(R.id.tv_related_author)
        removeRelatedButton = findViewById(R.id.btn_remove_related)

        categoryLayout = findViewById(R.id.layout_category)
        categoryNameText = findViewById(R.id.tv_category_name)

        // The category row is shown only for a non-empty name. Otherwise it keeps its visibility
        // from the layout.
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
        }

        addRelatedButton.setOnClickListener {
            Eclick.alpha(it)
            val intent = Intent(this@PublishPostActivity, RelatedWorkSelectionActivity::class.java)
            // The selected work comes back through onActivityResult with request code 1.
            startActivityForResult(intent, 1)
        }

        removeRelatedButton.setOnClickListener {
            Eclick.alpha(it)
        }

        // Logged only when a name was passed. A missing ID is printed as "null" by the string
        // concatenation.
        if (!categoryName.isNullOrEmpty()) {
            Log.d(
                "PublishPostActivity",
                "发布到分类: " + categoryName + " (ID: " + categoryId + ")"
            )
        }

        Log.d("PublishPostActivity", "添加评论页面已启动")
    }

    companion object {
        const val defaultValue: Int = 0
    }
}
