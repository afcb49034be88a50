package com.brarilix.app.model

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import androidx.core.graphics.drawable.DrawableCompat
import androidx.mediarouter.app.MediaRouteButton

/**
 * A cast button whose remote indicator can be recoloured after it is set.
 */
class ColorableMediaRouteButton(context: Context, attrs: AttributeSet?) : MediaRouteButton(context, attrs) {
    private var remoteIndicator: Drawable? = null

    override fun setRemoteIndicatorDrawable(d: Drawable?) {
        remoteIndicator = d
        super.setRemoteIndicatorDrawable(d)
    }

    fun applyTint(color: Int) {
        val drawable = remoteIndicator ?: return
        val tinted = DrawableCompat.wrap(drawable).mutate()
        DrawableCompat.setTint(tinted, color)
        super.setRemoteIndicatorDrawable(tinted)
    }
}
