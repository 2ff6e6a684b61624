package com.example.myapplication.adapter

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider

/** Clips a view to its bounds with corners of [radiusDp], or to an oval when [radiusDp] is negative. */
open class ShapeOutlineProvider(private val radiusDp: Float) : ViewOutlineProvider() {
    override fun getOutline(view: View, outline: Outline) {
        if (radiusDp < 0) outline.setOval(0, 0, view.width, view.height)
        else outline.setRoundRect(0, 0, view.width, view.height, radiusDp * view.resources.displayMetrics.density)
    }
}

/** Comment avatars. */
class CircleOutlineProvider : ShapeOutlineProvider(-1f)

/** Reply avatars. */
class ReplyOutlineProvider : ShapeOutlineProvider(-1f)

/** Post and my-info avatars. */
class AvatarOutlineProvider : ShapeOutlineProvider(-1f)

/** A post's comic cover. */
class RoundedOutlineProvider : ShapeOutlineProvider(8f)

/** My-info comic covers. */
class CoverOutlineProvider : ShapeOutlineProvider(6f)
