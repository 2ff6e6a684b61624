package e2

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View
import com.example.myapplication.ChapterReadActivity

/** 0: the catalog's hide animation ended; the panel and its overlay go away. */
class CatalogAnimListener(private val activity: ChapterReadActivity, private val id: Int) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        activity.catalogSidePanel.visibility = View.GONE
        activity.catalogOverlay.visibility = View.GONE
    }
}
