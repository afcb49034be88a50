package com.brarilix.app.model

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.util.AttributeSet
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

    /**
     * A colour filter rather than a tint: the button replaces a drawable's tint with its theme's.
     */
    fun applyTint(color: Int) {
        val drawable = remoteIndicator?.mutate() ?: return
        drawable.colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
        super.setRemoteIndicatorDrawable(drawable)
    }
}
