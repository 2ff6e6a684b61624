package ui

import com.example.myapplication.MyInfoFragment
import g2.CirclePost

/** The user's posts for [page] (List<g2.CirclePost>) handed to the fragment; 1: the posts tab. */
class PostsCallback(private val fragment: MyInfoFragment, private val page: Int, private val id: Int) : (Any?) -> Unit {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(posts: Any?) = fragment.showPosts(page, posts as List<CirclePost>)
}
