package com.example.myapplication

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.bd.tool.R
import e2.SplashDelayRunnable
import j2.LocalStore
import java.text.SimpleDateFormat
import java.util.regex.Pattern

class SplashActivity : AppCompatActivity() {
    
    lateinit var logoImageView: ImageView
    lateinit var appNameTextView: TextView
    lateinit var versionTextView: TextView
    lateinit var copyrightTextView: TextView
    lateinit var loadingTextView: TextView
    lateinit var progressBar: ProgressBar
    
    // 本地存储管理器
    lateinit var sharedPreferencesManager: LocalStore

    // Runs the delayed ad start; what it still holds is dropped when the screen is destroyed.
    private val delayHandler = Handler()
    
    // 常量
    val splashAdId = "YOUR_KEY_HERE"
    
    // 回到界面时是否直接跳转主界面
    var canJump: Boolean = false
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        
        // 初始化UI组件
        logoImageView = findViewById(R.id.splash_logo)
        appNameTextView = findViewById(R.id.splash_app_name)
        versionTextView = findViewById(R.id.splash_version)
        copyrightTextView = findViewById(R.id.splash_copyright)
        loadingTextView = findViewById(R.id.splash_loading_text)
        progressBar = findViewById(R.id.splash_progress)
        
        // 获取本地存储管理器
        sharedPreferencesManager = LocalStore.getInstance(this)
        
        // 设置应用版本号
        var version = "v1.0.0"
        // On NameNotFoundException the default v1.0.0 text is kept.
        try {
            val packageInfo = packageManager.getPackageInfo(packageName, 0)
            version = "v" + packageInfo.versionName
        } catch (e: PackageManager.NameNotFoundException) {
        }
        versionTextView.text = version
        
        // 设置版权信息
        val appName = getString(R.string.app_name)
        copyrightTextView.text = "© 2024 $appName"
        
        // 检查VIP状态
        if (isVipValid()) {
            // A valid VIP never posts the delayed runnable, so delayHandler holds nothing in that
            // case.
            Log.d("SplashActivity", "用户是有效VIP，跳过广告")
            // 用户是有效VIP，直接跳转到MainActivity
            goToMain()
        } else {
            Log.d("SplashActivity", "延迟1秒后初始化开屏广告")
            // 延迟1秒后初始化开屏广告
            delayHandler.postDelayed(SplashDelayRunnable(this, 0), 1000)
        }
    }
    
    // MARK: - VIP检测方法
    
    private fun isVipValid(): Boolean {
        try {
            // Any exception inside is treated as not VIP by the outer catch. This includes a
            // non-string value under these keys and a digit string too long for Long.
            val vipStatus = sharedPreferencesManager.sharedPreferences.getString("vip", null)
            Log.d("SplashActivity", "获取到的VIP状态: $vipStatus")
            if (vipStatus != "1") {
                Log.d("SplashActivity", "用户不是VIP，将显示广告")
                return false
            }
            
            // 获取VIP有效期
            val expiryTime = sharedPreferencesManager.sharedPreferences.getString("viptime", null)
            Log.d("SplashActivity", "获取到的VIP有效期: $expiryTime")
            
            if (expiryTime == null || expiryTime.isEmpty()) {
                Log.d("SplashActivity", "VIP有效期为空，不是有效VIP")
                return false
            }
            
            val currentTime = System.currentTimeMillis()
            // A value of digits only is read as Unix seconds, so "90" becomes 90000 ms. Text with
            // a dash is parsed as a local date-time and then as a date alone, and anything else is
            // rejected.
            var expiryTimeMillis: Long? = null
            
            // 尝试解析有效期时间戳
            if (Pattern.compile("\\d+").matcher(expiryTime).matches()) {
                // 纯数字，作为时间戳处理
                expiryTimeMillis = expiryTime.toLong() * 1000
            } else if (expiryTime.contains("-")) {
                // 包含短横线，作为日期字符串处理
                // 尝试解析日期格式：yyyy-MM-dd HH:mm:ss
                try {
                    // The full date-time pattern is tried first; a date-only value throws here and
                    // falls through to the second pattern.
                    val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                    expiryTimeMillis = sdf.parse(expiryTime).time
                } catch (e: Exception) {
                    try {
                        // A date alone parses to midnight at the start of that day in the default
                        // time zone, so access lapses as that day begins, not as it ends.
                        val sdf = SimpleDateFormat("yyyy-MM-dd")
                        expiryTimeMillis = sdf.parse(expiryTime).time
                    } catch (e2: Exception) {
                        Log.e("SplashActivity", "解析日期字符串失败: ${e2.message}", e2)
                        return false
                    }
                }
            } else {
                // 不是有效的日期格式，不是有效VIP
                Log.d("SplashActivity", "VIP已到期，有效期: $expiryTime")
                return false
            }
            
            // 比较过期时间与当前时间
            return if (expiryTimeMillis != null && currentTime <= expiryTimeMillis) {
                Log.d("SplashActivity", "VIP有效，有效期至: $expiryTimeMillis, 当前时间: $currentTime")
                true
            } else {
                Log.d("SplashActivity", "VIP已过期，有效期至: $expiryTimeMillis, 当前时间: $currentTime")
                false
            }
            
        } catch (e: Exception) {
            Log.e("SplashActivity", "检查VIP状态失败: ${e.message}", e)
            return false
        }
    }
    
    override fun onDestroy() {
        super.onDestroy()
        delayHandler.removeCallbacksAndMessages(null)
        Log.d("SplashActivity", "释放开屏广告资源")
    }
    
    override fun onPause() {
        super.onPause()
        // Cleared whenever the screen leaves the foreground.
        canJump = false
    }
    
    override fun onResume() {
        super.onResume()
        // The first resume only sets the flag. A jump here needs canJump to already be true when
        // onResume starts, and onPause clears it beforehand.
        if (canJump) {
            // 再次回到界面时直接跳转到主界面
            if (canJump) {
                goToMain()
            } else {
                canJump = true
            }
        } else {
            // 首次进入时标记为true
            canJump = true
        }
    }
    
    fun goToMain() {
        startActivity(Intent(this, MainActivity::class.java))
        // finish removes the splash from the back stack, so Back from MainActivity does not return
        // here.
        finish()
    }
}
