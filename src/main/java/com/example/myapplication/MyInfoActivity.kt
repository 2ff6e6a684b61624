/*
 * Shows three tabs of one user's records, each a MyInfoFragment page in a ViewPager2, told apart
 * by a type argument of 0, 1 or 2. The user id comes from the launching Intent or, failing that,
 * from LocalStore, and every page receives the same id. Tab clicks only move the pager; the
 * page-change callback repaints the tab labels and indicators, so swipes and clicks update the
 * header the same way.
 */
package com.example.myapplication

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.bd.tool.R
import j2.LocalStore

class MyInfoActivity : AppCompatActivity() {

    private var userId: String? = null
    private lateinit var tabAll: LinearLayout
    private lateinit var tabLikes: LinearLayout
    private lateinit var tabComments: LinearLayout
    private lateinit var tvTabAll: TextView
    private lateinit var tvTabLikes: TextView
    private lateinit var tvTabComments: TextView
    private lateinit var indicatorAll: View
    private lateinit var indicatorLikes: View
    private lateinit var indicatorComments: View
    private lateinit var viewPager: ViewPager2

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 隐藏ActionBar
        supportActionBar?.hide()

        setContentView(R.layout.activity_my_info)

        // 获取用户ID（优先从Intent参数，其次从本地存储）
        userId = intent.getStringExtra("user_id")
        // isNullOrEmpty treats an empty extra like a missing one, so only a non-empty Intent value
        // overrides the stored id. The LocalStore value is then used as returned.
        if (userId.isNullOrEmpty()) {
            userId = LocalStore.getInstance(this).getUserId()
        }

        // 设置返回按钮
        findViewById<ImageView>(R.id.back_button).setOnClickListener {
            finish()
        }

        // 初始化Tab相关控件
        tabAll = findViewById(R.id.tab_all)
        tabLikes = findViewById(R.id.tab_likes)
        tabComments = findViewById(R.id.tab_comments)
        tvTabAll = findViewById(R.id.tv_tab_all)
        tvTabLikes = findViewById(R.id.tv_tab_likes)
        tvTabComments = findViewById(R.id.tv_tab_comments)
        indicatorAll = findViewById(R.id.indicator_all)
        indicatorLikes = findViewById(R.id.indicator_likes)
        indicatorComments = findViewById(R.id.indicator_comments)
        viewPager = findViewById(R.id.view_pager)

        // 创建并设置适配器
        val adapter = object : FragmentStateAdapter(this) {
            // Fixed at three pages, matching the three tab views and the positions 0 to 2 used by
            // the click handlers.
            override fun getItemCount(): Int = 3

            // Called when the pager needs a page, and it reads userId at that moment. The values
            // go in the arguments Bundle, so a fragment recreated by the fragment manager keeps
            // its type and id. Positions outside 0 to 2 would fall back to type 0, but with an
            // item count of 3 the pager never requests them.
            override fun createFragment(position: Int): Fragment {
                return when (position) {
                    0 -> MyInfoFragment().apply {
                        arguments = Bundle().apply {
                            putInt("type", 0)
                            putString("user_id", userId)
                        }
                    }
                    1 -> MyInfoFragment().apply {
                        arguments = Bundle().apply {
                            putInt("type", 1)
                            putString("user_id", userId)
                        }
                    }
                    2 -> MyInfoFragment().apply {
                        arguments = Bundle().apply {
                            putInt("type", 2)
                            putString("user_id", userId)
                        }
                    }
                    else -> MyInfoFragment().apply {
                        arguments = Bundle().apply {
                            putInt("type", 0)
                            putString("user_id", userId)
                        }
                    }
                }
            }
        }
        viewPager.adapter = adapter
        
        // 添加ViewPager2页面切换监听
        viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            // Resets all three labels to the hint color and hides every indicator, then highlights
            // only the selected tab. A position outside 0 to 2 would leave every tab
            // unhighlighted.
            override fun onPageSelected(position: Int) {
                // 更新选中状态
                tvTabAll.setTextColor(resources.getColor(R.color.text_hint, null))
                tvTabLikes.setTextColor(resources.getColor(R.color.text_hint, null))
                tvTabComments.setTextColor(resources.getColor(R.color.text_hint, null))
                
                indicatorAll.visibility = View.INVISIBLE
                indicatorLikes.visibility = View.INVISIBLE
                indicatorComments.visibility = View.INVISIBLE
                
                when (position) {
                    0 -> {
                        tvTabAll.setTextColor(resources.getColor(R.color.text_secondary, null))
                        indicatorAll.visibility = View.VISIBLE
                    }
                    1 -> {
                        tvTabLikes.setTextColor(resources.getColor(R.color.text_secondary, null))
                        indicatorLikes.visibility = View.VISIBLE
                    }
                    2 -> {
                        tvTabComments.setTextColor(resources.getColor(R.color.text_secondary, null))
                        indicatorComments.visibility = View.VISIBLE
                    }
                }
            }
        })

        // 设置Tab点击事件
        tabAll.setOnClickListener {
            // Setting currentItem triggers onPageSelected above, which does the highlighting.
            viewPager.currentItem = 0
        }
        tabLikes.setOnClickListener {
            viewPager.currentItem = 1
        }
        tabComments.setOnClickListener {
            viewPager.currentItem = 2
        }
    }

}
