/*
 * Lets a logged-in user apply for author verification. On open, if a user id and token are stored,
 * it sends check_author_verification_status and passes the answer to AuthStatusCallback together
 * with this activity. showVerificationForm is public and makes the form and content layouts
 * visible. On submit, five trimmed text fields are validated and posted with the credentials and
 * the account type to submit_author_verification. On success the server message is shown and the
 * screen closes.
 */
package com.example.myapplication

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import h2.ComicApiService
import callback.AuthStatusCallback
import com.bd.tool.R
import h2.ComicResponseCallback
import okhttp3.FormBody
import network.ApiRequestFactory
import okhttp3.Request
import j2.LocalStore

class CertifiedAuthorActivity : AppCompatActivity() {

    private lateinit var ivBack: ImageView
    private lateinit var btnSubmit: Button
    private lateinit var realNameInput: EditText
    private lateinit var idCardInput: EditText
    private lateinit var personalRadio: RadioButton
    private lateinit var bankInput: EditText
    private lateinit var cardInput: EditText
    private lateinit var bankCityInput: EditText
    private lateinit var comicApiService: ComicApiService
    private lateinit var sharedPreferencesManager: LocalStore

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 隐藏系统 ActionBar，只保留自定义标题布局
        supportActionBar?.hide()
        setContentView(R.layout.activity_certified_author)

        // 初始化服务
        comicApiService = ComicApiService()
        // The single LocalStore instance supplies the user id and token, used both for the status
        // check and in the submitted form.
        sharedPreferencesManager = LocalStore.getInstance(this)
        
        // 初始化视图
        ivBack = findViewById(R.id.iv_back)
        val tvTitle = findViewById<TextView>(R.id.tv_title)
        tvTitle.text = "认证作者"
        realNameInput = findViewById(R.id.et_realname)
        idCardInput = findViewById(R.id.et_idcard)
        personalRadio = findViewById(R.id.rb_personal)
        bankInput = findViewById(R.id.et_bank)
        cardInput = findViewById(R.id.et_card)
        bankCityInput = findViewById(R.id.et_bankcity)
        btnSubmit = findViewById(R.id.btn_submit)
        
        // 设置点击监听器
        ivBack.setOnClickListener { finish() }
        btnSubmit.setOnClickListener { submitAuthorVerification() }
        
        // 检查当前认证状态
        val userId = sharedPreferencesManager.getUserId()
        val token = sharedPreferencesManager.getUserToken()
        // The status check needs both values to be non-empty; otherwise nothing is requested, and
        // only the log records it.
        if (!userId.isNullOrEmpty() && !token.isNullOrEmpty()) {
            Log.d("CertifiedAuthorActivity", "开始检查认证状态，用户ID: $userId")
            
            // 构建认证状态检查URL
            val url = ApiRequestFactory.build(4, "check_author_verification_status", mapOf(
                "user_id" to userId,
                "user_token" to token
            ))
            
            // 构建请求
            val request = Request.Builder()
                .url(url)
                .build()
            
            // 发送异步请求
            comicApiService.client.newCall(request).enqueue(AuthStatusCallback(this, 3))
        } else {
            Log.d("CertifiedAuthorActivity", "用户未登录，无法检查认证状态")
        }
        
        Log.d("CertifiedAuthorActivity", "认证作者界面已打开")
    }

    // 显示认证表单
    fun showVerificationForm() {
        Log.d("CertifiedAuthorActivity", "开始显示认证表单")
        // If a lookup or visibility change throws, the exception is logged with a message
        // prefix and the screen stays as it was.
        try {
            val formLayout = findViewById<LinearLayout>(R.id.form_layout)
            Log.d("CertifiedAuthorActivity", "找到form_layout: $formLayout")
            formLayout.visibility = View.VISIBLE
            val contentLayout = findViewById<LinearLayout>(R.id.content_layout)
            Log.d("CertifiedAuthorActivity", "找到content_layout: $contentLayout")
            contentLayout.visibility = View.VISIBLE
            Log.d("CertifiedAuthorActivity", "显示认证表单成功")
        } catch (e: Exception) {
            Log.e("CertifiedAuthorActivity", "显示认证表单失败: ${e.message}", e)
        }
    }
    
    private fun submitAuthorVerification() {
        // Each form key is paired with its field's trimmed text. The list keeps the order
        // realname, idcard, bank, card, bankcity, which is also the order they are added to the
        // body.
        val fields = listOf("realname" to realNameInput, "idcard" to idCardInput, "bank" to bankInput,
            "card" to cardInput, "bankcity" to bankCityInput).map { it.first to it.second.text.toString().trim() }
        // A single blank field blocks the whole submission. Because of the trim, a field holding
        // only spaces counts as blank.
        if (fields.any { it.second.isEmpty() }) {
            Toast.makeText(this, "请填写完整信息", Toast.LENGTH_SHORT).show()
            return
        }
        // A missing id or token is sent as an empty string rather than stopping the submit; the
        // credentials come before auth_type and the five fields.
        val form = FormBody.Builder().add("user_id", sharedPreferencesManager.getUserId() ?: "")
            .add("user_token", sharedPreferencesManager.getUserToken() ?: "")
            .add("auth_type", if (personalRadio.isChecked) "personal" else "enterprise")
        fields.forEach { form.add(it.first, it.second) }
        // The query map is empty because all of the data goes in the POST body.
        val request = Request.Builder().url(ApiRequestFactory.build(4, "submit_author_verification", emptyMap()))
            .post(form.build()).build()
        // The first lambda shows the failure message with a prefix. The second shows the server's
        // message and closes the screen.
        comicApiService.client.newCall(request).enqueue(ComicResponseCallback<String>({ msg ->
            Toast.makeText(this, "提交失败: $msg", Toast.LENGTH_SHORT).show()
        }, comicApiService, { msg ->
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
            finish()
        }, 1))
    }
}
