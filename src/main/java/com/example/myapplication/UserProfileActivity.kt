/*
 * Drives the user profile screen: it draws content under a transparent status bar, binds every
 * view into lateinit fields, and gives each clickable view its own NavClickListener that differs
 * only by an integer argument. Profile data comes from the launching Intent's extras, or entirely
 * from LocalStore when the extras carry no user id. updateUserInfoView picks the logged-in or
 * logged-out layout and, when logged in, starts the VIP coroutine and the avatar lookup. The
 * companion turns OkHttp calls into suspend functions through suspendCoroutine and parses JSON
 * replies in which code 1 means success.
 */
package com.example.myapplication

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowInsets
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.lifecycle.lifecycleScope
import network.ApiRequestFactory
import c4.UserInfoLoader
import com.bd.tool.R
import d3.CircleCrop
import d3.ImageLoader
import e2.AvatarErrorListener
import e2.AvatarLoadCallback
import e2.ContinuationResumer
import e2.DelayedPostRunnable
import e2.NavClickListener
import e2.RefreshProfileCoroutine
import e2.ShareConfigCallback
import e2.StatusBarHelper
import e2.TicketContinuationHolder
import e2.WindowInsetsApplier
import g3.ShareConfigParams
import h2.ComicApiService
import h2.ComicResponseCallback
import j2.LocalStore
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.launch
import okhttp3.Request
import org.json.JSONException
import org.json.JSONObject

/**
 * Every view field is lateinit and is assigned only in onCreate, so calling any method that
 * touches the views before onCreate finishes throws UninitializedPropertyAccessException.
 */
class UserProfileActivity : AppCompatActivity() {

    lateinit var ivAvatar: ImageView
    lateinit var tvUsername: TextView
    lateinit var btnLoginPrompt: Button
    lateinit var tvVipTag: TextView
    lateinit var tvUserId: TextView
    lateinit var tvSignature: TextView

    lateinit var tvUserTitle: TextView
    lateinit var tvUserLevel: TextView
    lateinit var expProgressBar: ProgressBar
    lateinit var tvExpInfo: TextView
    lateinit var tvExpToNext: TextView
    lateinit var tvTicket: TextView
    lateinit var tvVersion: TextView
    lateinit var btnLogout: Button
    /**
     * Created in onCreate and read by resolveAvatar and by both companion suspend functions, which
     * use its client, so those need onCreate to have run first.
     */
    lateinit var comicApiService: ComicApiService
    
    // 底部导航相关变量
    lateinit var navItemHome: LinearLayout
    lateinit var navItemBookshelf: LinearLayout
    lateinit var navItemCircle: LinearLayout
    lateinit var navItemMy: LinearLayout
    lateinit var navTextHome: TextView
    lateinit var navTextBookshelf: TextView
    lateinit var navTextCircle: TextView
    lateinit var navTextMy: TextView
    
    // 布局元素变量
    lateinit var llReadingHistory: View
    lateinit var llShareButton: LinearLayout
    lateinit var llDailyTask: LinearLayout
    lateinit var llMyInfo: LinearLayout

    /**
     * The order matters: window flags are set before setContentView, setContentView before any
     * findViewById, and every field is bound before selectNavItem and updateUserInfoView read
     * them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // 隐藏ActionBar
        supportActionBar?.hide()

        // 设置透明状态栏并处理布局：Android 11+ 使用 WindowInsetsController
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // 预置：让内容延伸到系统栏并把状态栏设为透明
            WindowCompat.setDecorFitsSystemWindows(window, false)
            // The status bar is made transparent on both API branches; only the way content is
            // laid out under it differs.
            window.statusBarColor = Color.TRANSPARENT
            val controller = window.insetsController
            controller?.show(WindowInsets.Type.statusBars())
            // insetsController is nullable, so the helper runs only when a controller is returned.
            controller?.let { StatusBarHelper.applyStatusBarStyle(it) }
        } else {
            // 兼容老设备：使用传统的 SYSTEM_UI_FLAG 方案
            window.statusBarColor = Color.TRANSPARENT
            // LAYOUT_STABLE together with LAYOUT_FULLSCREEN lets the layout extend under a visible
            // status bar on devices below API 30.
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                )
        }
        
        // Must come before the findViewById calls below, or those lookups have no view hierarchy
        // to search.
        setContentView(R.layout.activity_user_profile)

        // 处理底部导航的边距
        val contentView = findViewById<View>(android.R.id.content)
        // The same bottom navigation view goes to the inset listener and to the delayed runnable,
        // so both act on one view.
        val bottomNavigation = findViewById<View>(R.id.bottom_navigation)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // API 30 and above passes 0 to the listener and uses requestApplyInsets, while older
            // devices pass 1 and use the deprecated requestFitSystemWindows.
            contentView.setOnApplyWindowInsetsListener(WindowInsetsApplier(bottomNavigation, this, 0))
            contentView.requestApplyInsets()
        } else {
            @Suppress("DEPRECATION")
            contentView.setOnApplyWindowInsetsListener(WindowInsetsApplier(bottomNavigation, this, 1))
            // On both branches a second pass is posted 100 ms later with the same bottom
            // navigation view.
            contentView.requestFitSystemWindows()
        }
        // 延迟再执行一次
        contentView.postDelayed(DelayedPostRunnable(23, bottomNavigation, this), 100)
        
        // Must exist before updateUserInfoView runs, because resolveAvatar calls fetchAvatar on
        // it.
        comicApiService = ComicApiService()

        // 初始化视图
        ivAvatar = findViewById(R.id.iv_avatar)
        tvUsername = findViewById(R.id.tv_username)
        btnLoginPrompt = findViewById(R.id.btn_login_prompt)
        tvVipTag = findViewById(R.id.tv_vip_tag)
        tvUserId = findViewById(R.id.tv_user_id)
        tvSignature = findViewById(R.id.tv_signature)

        tvUserTitle = findViewById(R.id.tv_user_title)
        tvUserLevel = findViewById(R.id.tv_user_level)
        expProgressBar = findViewById(R.id.exp_progress_bar)
        tvExpInfo = findViewById(R.id.tv_exp_info)
        tvExpToNext = findViewById(R.id.tv_exp_to_next)
        tvTicket = findViewById(R.id.tv_ticket)
        tvVersion = findViewById(R.id.tv_version)
        btnLogout = findViewById(R.id.btn_logout)
        
        // 悬浮窗口
        val floatingWindow = findViewById<LinearLayout>(R.id.floating_window)
        
        // 初始化布局元素
        llReadingHistory = findViewById(R.id.ll_option_item_1)
        llShareButton = findViewById(R.id.ll_share_button)
        llDailyTask = findViewById(R.id.ll_daily_task)
        llMyInfo = findViewById(R.id.ll_my_info)
        
        // 底部导航
        navItemHome = findViewById(R.id.nav_item_home)
        navItemBookshelf = findViewById(R.id.nav_item_bookshelf)
        navItemCircle = findViewById(R.id.nav_item_circle)
        navItemMy = findViewById(R.id.nav_item_my)
        navTextHome = findViewById(R.id.nav_text_home)
        navTextBookshelf = findViewById(R.id.nav_text_bookshelf)
        navTextCircle = findViewById(R.id.nav_text_circle)
        navTextMy = findViewById(R.id.nav_text_my)

        // 获取应用版本号
        try {
            // getPackageInfo with flags 0 is enough to read versionName, and any exception here
            // falls back to the fixed label in the catch block.
            val versionName = packageManager.getPackageInfo(packageName, 0).versionName
            tvVersion.text = "版本 $versionName"
            Log.d("UserProfileActivity", "应用版本号: $versionName")
        } catch (e: Exception) {
            Log.e("UserProfileActivity", "获取应用版本号失败: ${e.message}", e)
            tvVersion.text = "版本 1.0.0"
        }

        // 设置点击事件
        ivAvatar.setOnClickListener(NavClickListener(this, 7))
        // Each view gets its own listener instance holding this activity; across this method the
        // integers 0 through 13 are each used once.
        tvUsername.setOnClickListener(NavClickListener(this, 8))
        btnLoginPrompt.setOnClickListener(NavClickListener(this, 9))
        tvSignature.setOnClickListener(NavClickListener(this, 10))
        btnLogout.setOnClickListener(NavClickListener(this, 11))
        llReadingHistory.setOnClickListener(NavClickListener(this, 12))
        llDailyTask.setOnClickListener(NavClickListener(this, 13))
        
        // 设置布局元素点击事件
        llMyInfo.setOnClickListener(NavClickListener(this, 0))
        llShareButton.setOnClickListener(NavClickListener(this, 1))
        floatingWindow.setOnClickListener(NavClickListener(this, 2))
        
        // 底部导航栏
        navItemHome.setOnClickListener(NavClickListener(this, 3))
        navItemBookshelf.setOnClickListener(NavClickListener(this, 4))
        navItemCircle.setOnClickListener(NavClickListener(this, 5))
        navItemMy.setOnClickListener(NavClickListener(this, 6))

        // 初始化状态 - 默认选中"我的"选项
        selectNavItem(navItemMy)
        
        // 显示用户信息并读取VIP状态
        updateUserInfoView()
        
        // Runs only at creation, unlike updateUserInfoView, which onResume repeats, so the remote
        // refresh happens once per activity instance.
        refreshRemoteProfile()
    }

    /**
     * Because onResume follows onCreate, the first display runs updateUserInfoView twice, and each
     * logged-in run launches another UserInfoLoader and avatar lookup.
     */
    override fun onResume() {
        super.onResume()
        // 确保每次界面显示时都选中"我的"选项
        selectNavItem(navItemMy)
        
        // 重新显示用户信息并更新VIP状态
        updateUserInfoView()
    }
    
    /**
     * 更新用户信息视图并加载头像
     */
    fun updateUserInfoView() {
        // isLoggedIn comes only from storage, even when the user data below comes from the Intent.
        val localStore = LocalStore.getInstance(this)
        val storedPrefs = localStore.prefs
        val isLoggedIn = localStore.isLoggedIn()
        
        // 从Intent获取数据
        var userId = intent.getStringExtra("user_id")
        var username = intent.getStringExtra("username")
        var nickname = intent.getStringExtra("nichen")
        var tel = intent.getStringExtra("tel")
        var vip = intent.getStringExtra("vip")
        var vipExpireTime = intent.getStringExtra("viptime")
        var token = intent.getStringExtra("token")
        // The Intent defaults for coin and ticket are -1, while the storage fallback below uses 0.
        var coin = intent.getIntExtra("coin", -1)
        var ticket = intent.getIntExtra("ticket", -1)
        
        // 如果Intent中没有用户ID，全部改从本地存储读取
        if (userId.isNullOrEmpty()) {
            // The fallback is all or nothing: if user_id is null or empty, every value is replaced
            // from storage, including extras that were present.
            userId = localStore.getUserId()
            username = localStore.username()
            nickname = localStore.getNickname()
            tel = storedPrefs.getString("tel", null)
            vip = storedPrefs.getString("vip", null)
            vipExpireTime = storedPrefs.getString("viptime", null)
            token = localStore.getUserToken()
            coin = storedPrefs.getInt("coin", 0)
            ticket = storedPrefs.getInt("ticket", 0)
        }
        
        // All three must hold. For example, an Intent with user_id but no token skips the storage
        // fallback, so token stays null and the logged-out layout is shown even when the stored
        // login flag is true.
        if (isLoggedIn && !userId.isNullOrEmpty() && !token.isNullOrEmpty()) {
            tvUsername.visibility = View.VISIBLE
            btnLoginPrompt.visibility = View.GONE
            
            // 使用实际的昵称，如果为空则使用用户名
            tvUsername.text = nickname ?: username ?: "用户"
            tvUserId.text = "ID: $userId"
            tvSignature.text = "欢迎回来，${nickname ?: username ?: "用户"}！"
            
            // VIP标识显示逻辑
            updateVipTag(vip, vipExpireTime)
            
            // 自动请求用户VIP信息
            lifecycleScope.launch(block = UserInfoLoader(this, userId, token, null))
            
            // 请求用户头像
            resolveAvatar(userId)
            
            Log.d("UserProfileActivity", "获取到用户信息：ID=$userId, 昵称=$nickname, VIP=$vip, 金币=$coin")
        } else {
            tvUsername.visibility = View.GONE
            btnLoginPrompt.visibility = View.VISIBLE
            tvUserId.text = ""
            tvSignature.text = "登录后查看您的个人信息"
            tvVipTag.visibility = View.GONE
            tvUserTitle.text = ""
            // onResume repeats this method, so a logout clears the name, id, signature, VIP tag
            // and title left over from an earlier logged-in display.
            ivAvatar.setImageResource(R.mipmap.apptb) // 使用默认头像资源
            Log.d("UserProfileActivity", "未获取到用户信息，显示登录界面")
        }
    }
    
    /**
     * 加载并显示头像
     */
    fun resolveAvatar(userId: String) {
        val localStore = LocalStore.getInstance(this)
        
        // 首先检查是否有保存的头像URL
        val cachedAvatarUrl = localStore.prefs.getString("avatar_url", null)
        // Any non-empty stored avatar_url skips the network entirely; only a missing or empty
        // value leads to fetchAvatar.
        if (!cachedAvatarUrl.isNullOrEmpty()) {
            displayAvatar(cachedAvatarUrl)
            Log.d("UserProfileActivity", "使用缓存的头像URL: $cachedAvatarUrl")
            return
        }

        // The success callback receives localStore along with the activity, and failures go to the
        // separate error listener.
        comicApiService.fetchAvatar(
            userId,
            AvatarLoadCallback(7, this, localStore),
            AvatarErrorListener(this, 2)
        )
    }
    
    /**
     * 登录状态下刷新远程数据
     */
    fun refreshRemoteProfile() {
        // Unlike updateUserInfoView, this check ignores the Intent extras and reads only stored
        // values.
        val localStore = LocalStore.getInstance(this)
        val isLoggedIn = localStore.isLoggedIn()
        val userId = localStore.getUserId()
        val token = localStore.getUserToken()
        
        if (isLoggedIn && !userId.isNullOrEmpty() && !token.isNullOrEmpty()) {
            // Runs under the same three-part condition as the logged-in branch of
            // updateUserInfoView.
            lifecycleScope.launch(block = RefreshProfileCoroutine(this, userId, token, localStore, null))
        }
    }
    
    /**
     * 加载头像
     */
    fun displayAvatar(url: String) {
        // The bundled app icon serves as both placeholder and error image, and the result is
        // circle-cropped into ivAvatar.
        ImageLoader.load(url)
            .placeholder(R.mipmap.apptb)
            .error(R.mipmap.apptb)
            .transform(CircleCrop())
            .into(ivAvatar, null)
        Log.d("UserProfileActivity", "加载头像: $url")
    }
    
    /**
     * 解析头像配置
     */
    fun parseAvatarUrl(json: String): String {
        // Returns an empty string for malformed JSON, a missing or non-integer code, any code
        // other than 1, or no avatar found. The lookup order is data.avatar_api_url, data.avatar,
        // list[0].avatar_api_url, then list[0].avatar.
        try {
            val jsonObject = JSONObject(json)
            val code = jsonObject.getInt("code")
            
            if (code == 1) {
                var avatarUrl = ""
                
                if (jsonObject.has("data")) {
                    // If data is present but is not an object, this throws and the catch returns
                    // an empty string.
                    val data = jsonObject.getJSONObject("data")
                    if (data.has("avatar_api_url")) {
                        avatarUrl = data.getString("avatar_api_url")
                    } else if (data.has("avatar")) {
                        avatarUrl = data.getString("avatar")
                    }
                }
                
                // 如果data中没有，检查list中的第一项
                if (avatarUrl.isEmpty() && jsonObject.has("list")) {
                    val list = jsonObject.getJSONArray("list")
                    if (list.length() > 0) {
                        val firstItem = list.getJSONObject(0)
                        if (firstItem.has("avatar_api_url")) {
                            avatarUrl = firstItem.getString("avatar_api_url")
                        } else if (firstItem.has("avatar")) {
                            avatarUrl = firstItem.getString("avatar")
                        }
                    }
                }
                
                // 替换URL中的{user_id}占位符为登录用户邮箱账号
                if (avatarUrl.isNotEmpty() && avatarUrl.contains("{user_id}")) {
                    // The placeholder is filled from the stored email pref. For template
                    // p{user_id}q and email e the result is peq; with no stored email, the
                    // template is returned with the placeholder unchanged.
                    val localStore = LocalStore.getInstance(this)
                    val loginUserEmail = localStore.prefs.getString("email", null)
                    if (!loginUserEmail.isNullOrEmpty()) {
                        avatarUrl = avatarUrl.replace("{user_id}", loginUserEmail)
                        Log.d("UserProfileActivity", "替换头像URL中的user_id: $avatarUrl")
                    } else {
                        Log.w("UserProfileActivity", "用户邮箱为空，无法替换头像URL中的user_id")
                    }
                }
                
                return avatarUrl
            }
            return ""
        } catch (e: Exception) {
            Log.e("UserProfileActivity", "解析头像配置JSON失败: ${e.message}", e)
            return ""
        }
    }
    
    /**
     * 底部导航选中方法
     */
    fun selectNavItem(selectedItem: LinearLayout) {
        // 重置所有导航项状态
        navItemHome.isSelected = false
        // All four containers and labels are cleared first, so after a call at most one of them is
        // selected.
        navItemBookshelf.isSelected = false
        navItemCircle.isSelected = false
        navItemMy.isSelected = false
        
        navTextHome.isSelected = false
        navTextBookshelf.isSelected = false
        navTextCircle.isSelected = false
        navTextMy.isSelected = false
        
        // 设置选中项
        selectedItem.isSelected = true
        
        // 设置对应文本选中状态
        when {
            // Views do not override equals, so these branches match by identity; an argument that
            // is none of the four gets its container selected but no label.
            selectedItem == navItemHome -> navTextHome.isSelected = true
            selectedItem == navItemBookshelf -> navTextBookshelf.isSelected = true
            selectedItem == navItemCircle -> navTextCircle.isSelected = true
            selectedItem == navItemMy -> navTextMy.isSelected = true
        }
    }

    /**
     * 更新VIP标识显示
     * @param vipStatus VIP状态（1=是VIP，其他=不是VIP）
     * @param vipExpireTime VIP有效期
     */
    fun updateVipTag(vipStatus: String?, vipExpireTime: String?) {
        // Only the exact string "1" shows the tag; null, "0" or any other value hides it. With "1"
        // and expire time X the text is "VIP · X", and with an empty or null expire time it is
        // just "VIP".
        if (vipStatus == "1") {
            tvVipTag.visibility = View.VISIBLE
            tvVipTag.text = "VIP"
            if (!vipExpireTime.isNullOrEmpty()) {
                tvVipTag.text = "VIP · $vipExpireTime"
            }
        } else {
            tvVipTag.visibility = View.GONE
        }
        Log.d("UserProfileActivity", "VIP状态：$vipStatus, 有效期：$vipExpireTime")
    }

    /**
     * The companion functions are JvmStatic and take the activity explicitly instead of relying on
     * an instance receiver.
     */
    companion object {

        /**
         * 解析分享配置中的分享链接
         */
        @JvmStatic
        @Throws(JSONException::class)
        fun parseShareUrl(activity: UserProfileActivity, json: String): String {
            // Unlike parseAvatarUrl, this does not catch errors, so malformed JSON or a missing
            // code field reaches the caller as JSONException.
            val jsonObject = JSONObject(json)
            if (jsonObject.getInt("code") == 1) {
                if (jsonObject.has("data")) {
                    val data = jsonObject.getJSONObject("data")
                    if (data.has("share_url")) {
                        return data.getString("share_url")
                    }
                }
                // data中没有时，检查list中的第一项
                if (jsonObject.has("list")) {
                    val list = jsonObject.getJSONArray("list")
                    if (list.length() > 0) {
                        val firstItem = list.getJSONObject(0)
                        if (firstItem.has("share_url")) {
                            return firstItem.getString("share_url")
                        }
                    }
                }
            }
            return ""
        }

        /**
         * 获取分享配置
         */
        @JvmStatic
        suspend fun fetchShareConfig(activity: UserProfileActivity): Any? = suspendCoroutine { continuation ->
            val service = activity.comicApiService
            // The callback and the resumer share one continuation. suspendCoroutine throws
            // IllegalStateException if it is resumed twice, so exactly one path may resume it, and
            // if neither does, the caller stays suspended.
            val callback = ShareConfigCallback(activity, continuation)
            val cont = ContinuationResumer(continuation, 1)
            val url = ApiRequestFactory.buildUrl("get_share_config", ShareConfigParams.DEFAULT, true)
            val req = Request.Builder().url(url).build()
            // enqueue runs the request asynchronously on OkHttp's dispatcher, so this block
            // returns at once and the coroutine stays suspended until the response callback
            // resumes it.
            service.client.newCall(req).enqueue(ComicResponseCallback(cont, service, callback, 0x14))
        }

        /**
         * Completes with Unit once the enqueued request's callback resumes the continuation.
         */
        @JvmStatic
        suspend fun addUserTicket(activity: UserProfileActivity, userId: String, token: String) = suspendCoroutine<Unit> { continuation ->
            val svc = activity.comicApiService

            // The holder and the resumer share the continuation, so whichever path finishes the call must be the
            // only one that resumes it.
            val holder = TicketContinuationHolder(continuation)
            val cont = ContinuationResumer(continuation, 0)
            // The ticket amount is fixed at "1" and is sent with the user's id and token.
            val params = mapOf(
                "user_id" to userId,
                "user_token" to token,
                "ticket" to "1"
            )
            val url = ApiRequestFactory.build(4, "add_user_ticket", params)
            val req = Request.Builder().url(url).build()
            // The holder is passed in as the response callback, alongside the resumer that shares
            // its continuation.
            svc.client.newCall(req).enqueue(ComicResponseCallback(cont, svc, holder, 3))
        }
    }
}
