package com.maven.mavenflip.util.pagetransformer

import android.view.View
import androidx.viewpager.widget.ViewPager

/** The page that leaves fades and sinks away; the one that comes slides in over it. */
class DepthPageTransformer : ViewPager.PageTransformer {

    override fun transformPage(view: View, position: Float) {
        when {
            position < -1 || position > 1 -> view.alpha = 0f
            position <= 0 -> {
                view.alpha = 1f
                view.translationX = 0f
                view.scaleX = 1f
                view.scaleY = 1f
            }
            else -> {
                // Cancels the pager's own slide, so the page stays behind while it shrinks.
                view.alpha = 1 - position
                view.translationX = view.width * -position
                val scale = MIN_SCALE + (1 - MIN_SCALE) * (1 - position)
                view.scaleX = scale
                view.scaleY = scale
            }
        }
    }

    companion object {
        private const val MIN_SCALE = 0.75f
    }
}
