/*
 * Tests login, registration, the profile screen and its entries against the in-process backend,
 * whose seed user 1001 is 小明 with phone 13800000001. Login tests drive MyActivity's fields and
 * button and then check LocalStore, the latest toast and the activity started. Other tests first
 * store a session through loggedIn, which calls the API service directly and parses the reply as a
 * real login does, and only then open the screen under test. One test binds the post adapter by
 * hand to check what a recycled row shows after an image load completes.
 */
package com.example.myapplication

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.bd.tool.R
import com.example.myapplication.adapter.MyInfoPostAdapter
import com.squareup.picasso.Callback
import d3.CircleCrop
import d3.ImageLoader
import g2.CirclePost
import h2.ComicApiService
import j2.LocalStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubserver.ApiServer

/** Login, the profile and its entries against the in-process backend stand-in (seed user 1001 "小明"). */
@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    /**
     * Getters, so each access reads the current test's application and the LocalStore instance for
     * it.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val store get() = LocalStore.getInstance(app)

    @Before
    fun startServer() {
        TestBackend.start()
    }

    /**
     * Only fills the fields and clicks; the login request is still running when this returns, so
     * callers wait for its effects.
     */
    private fun loginActivity(phone: String, password: String): MyActivity {
        val a = Robolectric.buildActivity(MyActivity::class.java).setup().get()
        a.findViewById<EditText>(R.id.et_username).setText(phone)
        a.findViewById<EditText>(R.id.et_password).setText(password)
        a.findViewById<Button>(R.id.btn_login).performClick()
        return a
    }

    /** Stores a session as a real login does. */
    private fun loggedIn() {
        // The store is set up before the session is parsed.
        LocalStore.getInstance(app)
        // A real request to the backend made synchronously; getOrThrow fails the test if the login
        // does not succeed.
        val json = runBlocking { ComicApiService().login("13800000001", "123456") }.getOrThrow()
        UserSession.parseLoginResponse(json, "13800000001")
    }

    private fun <T : Activity> start(cls: Class<T>): T = Robolectric.buildActivity(cls, Intent(app, cls)).setup().get()

    @Test
    fun loginStoresSessionAndOpensProfile() {
        val a = loginActivity("13800000001", "123456")
        // The profile screen is started only after the login response arrives, so the test waits
        // for it to be started.
        TestBackend.waitFor { shadowOf(a).peekNextStartedActivity() != null }
        assertEquals(UserProfileActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
        assertTrue(a.isFinishing)
        assertEquals("1001", store.getUserId())
        assertTrue(store.isLoggedIn())
        assertEquals("小明", store.getNickname())
    }

    @Test
    fun wrongPasswordIsRefused() {
        val a = loginActivity("13800000001", "bad")
        val button = a.findViewById<Button>(R.id.btn_login)
        // The button is enabled again once the request has completed, which is the signal that the
        // refusal toast has been shown.
        TestBackend.waitFor { button.isEnabled }
        assertEquals("登录失败: 密码错误", ShadowToast.getTextOfLatestToast())
        assertFalse(store.isLoggedIn())
        // A refused login must not start any screen.
        assertEquals(null, shadowOf(a).peekNextStartedActivity())
    }

    @Test
    fun emptyFieldIsCaughtBeforeAnyRequest() {
        val a = loginActivity("", "123456")
        assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast())
        // A request would have disabled the button and relabelled it.
        assertTrue(a.findViewById<Button>(R.id.btn_login).isEnabled)
        assertEquals("登录", a.findViewById<Button>(R.id.btn_login).text.toString())
    }

    @Test
    fun registeredUserLogsInOnTheSameScreen() {
        // The register link turns the same screen into a registration form; the button and the
        // phone and password fields are shared between both modes.
        val a = Robolectric.buildActivity(MyActivity::class.java).setup().get()
        a.findViewById<View>(R.id.tv_register).performClick()
        mapOf(R.id.et_reg_username to "新人", R.id.et_username to "13900000009", R.id.et_email to "n@x.com",
            R.id.et_password to "pw1234", R.id.et_confirm_password to "pw1234").forEach { (id, v) -> a.findViewById<EditText>(id).setText(v) }
        val button = a.findViewById<Button>(R.id.btn_login)
        button.performClick()
        // Waiting for the button again covers the registration request; the second click then logs
        // in with the same filled fields.
        TestBackend.waitFor { button.isEnabled }
        assertEquals("注册成功，请登录", ShadowToast.getTextOfLatestToast())
        button.performClick()
        TestBackend.waitFor { store.isLoggedIn() }
    }

    @Test
    fun profileShowsStoredUserAndLogoutReturnsToLoggedOutView() {
        loggedIn()
        val a = start(UserProfileActivity::class.java)
        // Name and id are read from the stored session as soon as the screen is created; level and
        // title come from a later request, hence the wait.
        assertEquals("小明", a.tvUsername.text.toString())
        assertEquals("ID: 1001", a.tvUserId.text.toString())
        assertEquals(View.GONE, a.btnLoginPrompt.visibility)
        TestBackend.waitFor { a.tvUserLevel.text.isNotEmpty() && a.tvTicket.text.isNotEmpty() }
        assertEquals("Lv.3", a.tvUserLevel.text.toString())
        assertEquals("资深读者", a.tvUserTitle.text.toString())

        a.llShareButton.performClick()
        TestBackend.waitFor { shadowOf(a).peekNextStartedActivity() != null }
        // The share action starts a chooser, and the intent that is actually shared sits in its
        // EXTRA_INTENT.
        val share = shadowOf(a).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("/share?platform=android"))

        // Logout clears the store and switches the same screen to the logged-out view without
        // starting an activity.
        a.btnLogout.performClick()
        assertFalse(store.isLoggedIn())
        assertEquals(View.VISIBLE, a.btnLoginPrompt.visibility)
        assertEquals(View.GONE, a.tvUsername.visibility)
        assertEquals("登录后查看您的个人信息", a.tvSignature.text.toString())
        a.btnLoginPrompt.performClick()
        assertEquals(MyActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
    }

    @Test
    fun dailyTasksListSeedTasks() {
        loggedIn()
        val a = start(DailyTaskActivity::class.java)
        val box = a.findViewById<LinearLayout>(R.id.ll_task_container)
        TestBackend.waitFor { box.childCount > 0 }
        val texts = (0 until box.childCount).map { (box.getChildAt(it) as TextView).text.toString() }
        // Each task row's text begins with the task name followed by a space, so only the part
        // before the first space is compared.
        assertEquals(listOf("每日签到", "阅读漫画", "发表评论"), texts.map { it.substringBefore(" ") })
        assertEquals(View.GONE, a.findViewById<View>(R.id.ll_loading).visibility)
    }

    @Test
    fun aRecycledPostRowKeepsNoEarlierAvatarLoad() {
        val avatarUrl = ApiServer.img("avatar_recycled")
        // The first post has an avatar URL and the second has none, so a holder bound to both in
        // turn should end with no loaded avatar.
        val adapter = MyInfoPostAdapter().apply { posts = listOf(CirclePost(avatarUrl = avatarUrl), CirclePost()) }
        val holder = adapter.onCreateViewHolder(FrameLayout(app), 0)
        adapter.onBindViewHolder(holder, 0)
        adapter.onBindViewHolder(holder, 1)
        var loaded = false
        val sameAvatar = ImageView(app)
        // Loads the same URL with the same transform into another view. Once that load has
        // completed, either way, the earlier request for the recycled row would also have
        // completed.
        ImageLoader.load(avatarUrl).transform(CircleCrop()).into(sameAvatar, object : Callback {
            override fun onSuccess() { loaded = true }
            override fun onError(e: Exception) { loaded = true }
        })
        TestBackend.waitUntil("the avatar") { loaded && sameAvatar.drawable != null }
        val avatar = holder.itemView.findViewById<ImageView>(R.id.post_avatar).drawable
        // A PicassoDrawable on the rebound row would mean the first post's avatar load reached it
        // after the rebind.
        assertFalse("the other user's avatar", avatar.javaClass.simpleName == "PicassoDrawable")
    }

    @Test
    fun myInfoListsTheUsersPosts() {
        loggedIn()
        val a: AppCompatActivity = start(MyInfoActivity::class.java)
        lateinit var list: RecyclerView
        TestBackend.waitFor {
            // The posts live in MyInfoFragment's RecyclerView, so the wait also covers the
            // fragment being attached and its view created.
            val f = a.supportFragmentManager.fragments.firstOrNull { it is MyInfoFragment }?.view
            f != null && f.findViewById<RecyclerView>(R.id.recycler_view).also { list = it }.adapter!!.itemCount > 0
        }
        // Seed: posts 1 and 5 and six generated ones are by user 1001 (tests may add more).
        val posts = (list.adapter as MyInfoPostAdapter).posts.map { (it as CirclePost).content }
        assertTrue(posts.size >= 8)
        assertTrue(posts.containsAll(listOf("斗破星河最新一话太燃了！", "樱花物语完结了，结局很温暖。")))
        assertEquals(View.VISIBLE, list.visibility)
    }
}
