/*
 * Sets up a screen for adding a chapter to the comic named by the launching intent, and collects
 * the images chosen for it. onCreate reads comicId and comicName, binds the views, and hands the
 * back, image-area and submit clicks to AddChapterClickListener. When permission is granted, the
 * gallery picker opens with multi-select enabled. Its result comes back in onActivityResult, which
 * appends the URIs to selectedImageUris and rebuilds the preview strip from that list. A denial
 * shows a toast that is throttled through the shared lastToast and lastToastTime.
 */
package com.example.myapplication

import android.app.Activity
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

import b5.lastToast
import b5.lastToastTime

import com.bd.tool.R

import e2.AddChapterClickListener

import h2.ComicApiService

import j2.LocalStore

class AddChapterActivity : AppCompatActivity() {
    lateinit var comicApiService: ComicApiService
    lateinit var dataManager: LocalStore
    lateinit var backIcon: ImageView
    lateinit var chapterNameInput: EditText
    lateinit var submitButton: Button
    lateinit var comicNameView: TextView
    lateinit var imageSelectionLayout: LinearLayout
    lateinit var imagePreviewLayout: LinearLayout

    var comicId: String = ""
    var comicName: String = ""

    /**
     * This list collects URIs from every picker result and is never cleared here, so a second pick
     * adds to the first.
     */
    val selectedImageUris = ArrayList<Uri>()
    /**
     * onActivityResult only handles request code 1, which is the code the picker is launched with
     * below. onRequestPermissionsResult only reacts to request code 2.
     */
    val pickImageRequestCode = 1
    val permissionRequestCode = 2

    companion object {
        const val noneCode = 0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_add_chapter)

        // If an extra is missing it becomes an empty string, so the title text and the log still
        // appear, with blank values.
        comicId = intent.getStringExtra("comicId") ?: ""
        comicName = intent.getStringExtra("comicName") ?: ""

        comicApiService = ComicApiService()
        // 初始化本地数据管理器
        dataManager = LocalStore.getInstance(this)
        // 初始化控件
        backIcon = findViewById(R.id.iv_back)
        val titleView = findViewById<TextView>(R.id.tv_title)
        titleView.text = "新增话"
        chapterNameInput = findViewById(R.id.et_chapter_name)
        submitButton = findViewById(R.id.btn_submit)
        comicNameView = findViewById(R.id.tv_comic_name)
        imageSelectionLayout = findViewById(R.id.ll_image_selection)
        imagePreviewLayout = findViewById(R.id.ll_image_previews)
        // 设置漫画名称
        comicNameView.text = "漫画：$comicName"
        // 设置事件响应
        backIcon.setOnClickListener(AddChapterClickListener(this, 0))
        imageSelectionLayout.setOnClickListener(AddChapterClickListener(this, 1))
        submitButton.setOnClickListener(AddChapterClickListener(this, 2))
        // 记录日志
        Log.d("AddChapterActivity", "新建章节界面已打开，漫画ID: $comicId, 漫画名称: $comicName")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled pick, a different request code or a null intent leaves both the list and the
        // preview unchanged.
        if (requestCode == pickImageRequestCode && resultCode == Activity.RESULT_OK && data != null) {
            // 获取选择的多张图片
            if (data.clipData != null) {
                // 多选情况
                val clipData = data.clipData
                val count = clipData?.itemCount ?: 0
                for (i in 0 until count) {
                    val uri = clipData?.getItemAt(i)?.uri
                    if (uri != null) {
                        selectedImageUris.add(uri)
                    }
                }
            } else if (data.data != null) {
                // 单选情况
                val uri = data.data
                selectedImageUris.add(uri!!)
            }
            // 清空预览区域
            imagePreviewLayout.removeAllViews()
            // 显示所有选择的图片
            for (uri in selectedImageUris) {
                val imageView = ImageView(this)
                // These sizes are raw pixels, not dp: 80 by 80 with an 8-pixel end margin.
                val params = LinearLayout.LayoutParams(80, 80)
                params.marginEnd = 8
                imageView.layoutParams = params
                imageView.scaleType = ImageView.ScaleType.CENTER_CROP
                imageView.background = getDrawable(R.color.light_gray)
                imageView.clipToOutline = true
                imageView.setImageURI(uri)
                imagePreviewLayout.addView(imageView)
            }
            // 如果没有选择图片，则显示默认添加图
            if (selectedImageUris.isEmpty()) {
                val defaultImageView = ImageView(this)
                val params = LinearLayout.LayoutParams(80, 80)
                defaultImageView.layoutParams = params
                defaultImageView.scaleType = ImageView.ScaleType.CENTER_CROP
                defaultImageView.background = getDrawable(R.color.light_gray)
                defaultImageView.clipToOutline = true
                defaultImageView.setImageResource(R.drawable.ic_add_image)
                imagePreviewLayout.addView(defaultImageView)
            }
            Log.d("AddChapterActivity", "图片已选择: ${selectedImageUris.size}张")
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == permissionRequestCode) {
            // An empty grantResults array, which means the request was interrupted, is treated the
            // same as a denial.
            if (grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                val currentTime = System.currentTimeMillis()
                // A toast at 1000 ms followed by a denial at 1300 ms is 300 ms apart, which is
                // under 500, so no new toast is shown. When a new one does show, the previous
                // toast is cancelled first.
                if (currentTime - lastToastTime >= 500) {
                    lastToast?.cancel()
                    lastToast = Toast.makeText(this, "需要存储权限才能选择图片", Toast.LENGTH_SHORT)
                    lastToast?.show()
                    lastToastTime = currentTime
                }
            } else {
                // 权限已授予，继续打开相册
                val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true) // 允许多选
                startActivityForResult(intent, pickImageRequestCode)
            }
        }
    }
}
