/*
 * Asks ActivityManager for running services with no limit on the count and matches each one by
 * class name against the given class.
 */
package com.brarilix.app.util

import android.app.ActivityManager
import android.content.Context

object ServiceHelper {

    /**
     * Whether the given service of this app is running.
     */
    @Suppress("DEPRECATION")
    fun isMyServiceRunning(context: Context, serviceClass: Class<*>): Boolean {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Since Android 8 this call lists only the calling app's own services.
        return manager.getRunningServices(Int.MAX_VALUE).any { it.service.className == serviceClass.name }
    }
}
