package com.maven.mavenflip.util.pagetransformer

import android.content.Context
import android.view.View
import androidx.viewpager.widget.ViewPager
import com.maven.mavenflip.dpToPx
import kotlin.math.abs
import kotlin.math.min

/** The page picker's carousel: the centred item at full size, its neighbours smaller, fainter and lower. */
class CarouselEffectTransformer(context: Context) : ViewPager.PageTransformer {

    private val maxTranslateY = 20.dpToPx(context)

    override fun transformPage(view: View, position: Float) {
        val distance = min(abs(position), 1f)
        view.scaleX = 1 - 0.3f * distance
        view.scaleY = 1 - 0.3f * distance
        view.alpha = 1 - 0.5f * distance
        view.translationY = maxTranslateY * distance
    }
}
