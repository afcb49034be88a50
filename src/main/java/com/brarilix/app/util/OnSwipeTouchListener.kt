/*
 * Turns touch events on a view into four directional swipe callbacks that subclasses override.
 * onTouch forwards each event to a GestureDetector. Its inner listener classifies each fling by
 * its dominant axis and calls the matching empty open hook.
 */
package com.brarilix.app.util

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs

open class OnSwipeTouchListener(ctx: Context) : View.OnTouchListener {
    private val gestureDetector: GestureDetector = GestureDetector(ctx, GestureListener())

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        return gestureDetector.onTouchEvent(event)
    }

    open fun onSwipeRight() {}

    open fun onSwipeLeft() {}

    open fun onSwipeTop() {}

    open fun onSwipeBottom() {}

    private inner class GestureListener : GestureDetector.SimpleOnGestureListener() {
        /**
         * Returning true on down makes onTouch consume the first event, so the later moves and the
         * fling reach the detector.
         */
        override fun onDown(e: MotionEvent): Boolean {
            return true
        }

        override fun onFling(
            e1: MotionEvent?,
            e2: MotionEvent,
            velocityX: Float,
            velocityY: Float
        ): Boolean {
            // Only a fling past both thresholds counts as a handled swipe
            var result = false
            try {
                // A null start event throws here and is caught below, which returns false.
                val diffY: Float = e2.y - e1!!.y
                val diffX: Float = e2.x - e1.x
                // The larger distance picks the axis; for example, dx -150 and dy 40 is
                // horizontal, and at enough speed it is a left swipe.
                if (abs(diffX) > abs(diffY)) {
                    if (abs(diffX) > SWIPE_THRESHOLD && abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                        if (diffX > 0) {
                            onSwipeRight()
                        } else {
                            onSwipeLeft()
                        }
                        result = true
                    }
                } else if (abs(diffY) > SWIPE_THRESHOLD && abs(velocityY) > SWIPE_VELOCITY_THRESHOLD
                ) {
                    if (diffY > 0) {
                        onSwipeBottom()
                    } else {
                        onSwipeTop()
                    }
                    result = true
                }
            } catch (exception: Exception) {
                exception.printStackTrace()
                return false
            }
            return result
        }
    }

    companion object {
        /**
         * Both limits must be strictly exceeded: distance in pixels and speed in pixels per
         * second.
         */
        private const val SWIPE_THRESHOLD = 100
        private const val SWIPE_VELOCITY_THRESHOLD = 100
    }
}
