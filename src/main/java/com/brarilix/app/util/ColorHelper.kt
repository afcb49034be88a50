/*
 * Picks a background colour from a bitmap's palette, which is generated asynchronously, and passes
 * it to the callback along with fixed primary and secondary colours.
 */
package com.brarilix.app.util

import android.graphics.Bitmap
import android.graphics.Color
import androidx.palette.graphics.Palette

object ColorHelper {

    fun getColors(
        bitmap: Bitmap?,
        callback: (colors: HashMap<String, Int?>) -> Unit
    ) {
        // A null bitmap skips the callback entirely.
        if (bitmap != null) {
            Palette.from(bitmap).generate { palette ->
                val colorMap: HashMap<String, Int?> = hashMapOf(
                    "background" to palette?.getDarkVibrantColor(Color.TRANSPARENT),
                    "primary" to Color.WHITE,
                    "secondary" to Color.LTGRAY
                )
                callback(colorMap)
            }
        }
    }

}
