/*
 * Runs a single screen that switches between phone login and account registration, or skips
 * straight to UserProfileActivity when LocalStore already reports a logged-in user. One button
 * serves both modes: isLoginMode decides which fields are read and checked, and toggleMode flips
 * that flag and shows or hides the registration-only fields. Each valid submit disables the
 * button, calls ComicApiService inside lifecycleScope, and on the returned Result either moves on
 * or restores the button and shows an error toast. A successful login saves the session through
 * UserSession and finishes this activity; a successful signup returns the screen to login mode.
 */
package com.example.myapplication

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.bd.tool.R
import h2.ComicApiService
import j2.LocalStore
import kotlinx.coroutines.launch

class MyActivity : AppCompatActivity() {

    private lateinit var tvTitle: TextView
    private lateinit var etRegUsername: EditText
    private lateinit var etUsername: EditText
    private lateinit var etEmail: EditText
    private lateinit var etPassword: EditText
    private lateinit var etConfirmPassword: EditText
    private lateinit var etNichen: EditText
    private lateinit var btnLogin: Button
    private lateinit var tvForgotPassword: TextView
    private lateinit var tvRegister: TextView

    /**
     * Starts in login mode. In this class only toggleMode updates the visible fields to match the
     * flag, so any direct change to it must be followed by toggleMode or the flag and the layout
     * drift apart.
     */
    private var isLoginMode = true
    private lateinit var comicApiService: ComicApiService

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // 隐藏ActionBar
        supportActionBar?.hide()

        // 如果已登录，跳转到个人信息页面
        if (LocalStore.getInstance(this).isLoggedIn()) {
            // The redirect runs before setContentView, and the return below is needed. Without it
            // the code would inflate the layout and wire listeners on an activity that is already
            // finishing.
            val intent = Intent(this, UserProfileActivity::class.java)
            // 使用 FLAG_ACTIVITY_NO_ANIMATION 避免额外的动画
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            startActivity(intent)
            finish()
            return
        }

        setContentView(R.layout.activity_my)

        comicApiService = ComicApiService()

        // 初始化控件
        tvTitle = findViewById(R.id.tv_title)
        etRegUsername = findViewById(R.id.et_reg_username)
        etUsername = findViewById(R.id.et_username)
        etEmail = findViewById(R.id.et_email)
        etPassword = findViewById(R.id.et_password)
        etConfirmPassword = findViewById(R.id.et_confirm_password)
        etNichen = findViewById(R.id.et_nichen)
        btnLogin = findViewById(R.id.btn_login)
        tvForgotPassword = findViewById(R.id.tv_forgot_password)
        tvRegister = findViewById(R.id.tv_register)

        // 登录按钮点击事件
        btnLogin.setOnClickListener {
            // Both branches read etUsername as the phone number and etPassword as the password.
            // Input is trimmed, so a value made only of spaces counts as empty.
            if (isLoginMode) {
                // 登录逻辑
                val phone = etUsername.text.toString().trim()
                val password = etPassword.text.toString().trim()

                // The checks run in order, and only the first one that fails shows a toast.
                when {
                    phone.isEmpty() -> {
                        Toast.makeText(this, "请输入手机号", Toast.LENGTH_SHORT).show()
                    }
                    password.isEmpty() -> {
                        Toast.makeText(this, "请输入密码", Toast.LENGTH_SHORT).show()
                    }
                    else -> {
                        // 禁用按钮，防止重复点击
                        btnLogin.isEnabled = false
                        btnLogin.text = "登录中..."

                        // The coroutine is tied to this activity's lifecycle and is cancelled if
                        // the activity is destroyed before the call returns. On success the button
                        // stays disabled because the activity finishes; only the failure path
                        // re-enables it.
                        lifecycleScope.launch {
                            val result = comicApiService.login(phone, password)
                            
                            result.onSuccess { response ->
                                // 解析并保存用户信息
                                UserSession.parseLoginResponse(response, phone)
                                
                                Toast.makeText(this@MyActivity, "登录成功", Toast.LENGTH_SHORT).show()
                                
                                // 跳转到个人中心页面
                                val intent = Intent(this@MyActivity, UserProfileActivity::class.java)
                                // Unlike the redirect for a user who is already logged in, this
                                // start uses no NO_ANIMATION flag. The finish call removes the
                                // login screen from the back stack.
                                startActivity(intent)
                                finish()
                            }.onFailure {
                                // 恢复按钮状态
                                btnLogin.isEnabled = true
                                btnLogin.text = "登录"
                                
                                Toast.makeText(this@MyActivity, "登录失败: ${it.message}", Toast.LENGTH_LONG).show()
                            }
                        }
                    }
                }
            } else {
                // 注册逻辑
                val username = etRegUsername.text.toString().trim()
                val phone = etUsername.text.toString().trim()
                val email = etEmail.text.toString().trim()
                val password = etPassword.text.toString().trim()
                val confirmPassword = etConfirmPassword.text.toString().trim()

                // Five fields are checked for emptiness in display order, and then the two
                // passwords must match exactly after trimming. The first failure stops the chain.
                when {
                    username.isEmpty() -> {
                        Toast.makeText(this, "请输入用户名", Toast.LENGTH_SHORT).show()
                    }
                    phone.isEmpty() -> {
                        Toast.makeText(this, "请输入手机号", Toast.LENGTH_SHORT).show()
                    }
                    email.isEmpty() -> {
                        Toast.makeText(this, "请输入邮箱", Toast.LENGTH_SHORT).show()
                    }
                    password.isEmpty() -> {
                        Toast.makeText(this, "请输入密码", Toast.LENGTH_SHORT).show()
                    }
                    confirmPassword.isEmpty() -> {
                        Toast.makeText(this, "请确认密码", Toast.LENGTH_SHORT).show()
                    }
                    password != confirmPassword -> {
                        Toast.makeText(this, "两次输入的密码不一致", Toast.LENGTH_SHORT).show()
                    }
                    else -> {
                        // 禁用按钮，防止重复点击
                        btnLogin.isEnabled = false
                        btnLogin.text = "注册中..."

                        lifecycleScope.launch {
                            // confirmPassword is sent as well, even though it already equals
                            // password at this point.
                            val result = comicApiService.signup(username, phone, email, password, confirmPassword)
                            
                            result.onSuccess { userId ->
                                Toast.makeText(this@MyActivity, "注册成功，请登录", Toast.LENGTH_SHORT).show()
                                btnLogin.isEnabled = true
                                
                                // 注册成功后切换到登录模式
                                isLoginMode = false
                                // toggleMode flips the flag, so setting it to false first makes
                                // the screen land in login mode. toggleMode also replaces the
                                // in-progress button label with the login label and hides the
                                // registration fields.
                                toggleMode()
                            }.onFailure {
                                // 恢复按钮状态
                                btnLogin.isEnabled = true
                                btnLogin.text = "注册"
                                
                                Toast.makeText(this@MyActivity, "注册失败: ${it.message}", Toast.LENGTH_LONG).show()
                            }
                        }
                    }
                }
            }
        }

        // 忘记密码点击事件
        tvForgotPassword.setOnClickListener {
            // Only shows a toast; nothing else is started from here.
            Toast.makeText(this, "忘记密码", Toast.LENGTH_SHORT).show()
        }

        // 注册/登录切换事件
        tvRegister.setOnClickListener {
            toggleMode()
        }
    }

    // 切换登录/注册模式并刷新界面
    private fun toggleMode() {
        // Flips the flag, then applies the full view state for the new mode, so two calls in a row
        // restore the previous layout. Both branches give etUsername the same phone hint and phone
        // input type.
        isLoginMode = !isLoginMode
        if (isLoginMode) {
            tvTitle.text = "登录"
            btnLogin.text = "登录"
            tvRegister.text = "还没有账号？点击注册"
            etRegUsername.visibility = android.view.View.GONE
            etEmail.visibility = android.view.View.GONE
            etConfirmPassword.visibility = android.view.View.GONE
            etNichen.visibility = android.view.View.GONE
            // The forgot-password link is shown only in login mode.
            tvForgotPassword.visibility = android.view.View.VISIBLE
            etUsername.hint = "手机号"
            etUsername.inputType = android.text.InputType.TYPE_CLASS_PHONE
        } else {
            tvTitle.text = "注册"
            btnLogin.text = "注册"
            tvRegister.text = "已有账号？点击登录"
            etRegUsername.visibility = android.view.View.VISIBLE
            etEmail.visibility = android.view.View.VISIBLE
            etConfirmPassword.visibility = android.view.View.VISIBLE
            etNichen.visibility = android.view.View.VISIBLE
            tvForgotPassword.visibility = android.view.View.GONE
            // 注册模式下手机号输入框提示文字和输入类型
            etUsername.hint = "手机号"
            etUsername.inputType = android.text.InputType.TYPE_CLASS_PHONE
        }
    }
}
