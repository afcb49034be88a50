/*
 * Wraps Firebase Remote Config for a forced-upgrade check. initialize applies fetch settings and
 * in-app defaults, then fetches and activates values and reports the force flag and minimum
 * version code to the caller. The caller can then call showPrompt to send the user to the app's
 * store page.
 */
package com.brarilix.app.util

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import com.brarilix.app.R
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings

object RemoteConfigHelper {

    fun initialize(activity: Activity, callback: (Boolean, Long) -> Unit) {
        val mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance()

        // Fetches are throttled to one per hour, and within that window fetchAndActivate uses
        // cached values.
        val configSettings = FirebaseRemoteConfigSettings.Builder()
            .setMinimumFetchIntervalInSeconds(3600)
            .build()

        mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings)

        mFirebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults)

        // Binding the listener to the activity drops it when the activity stops, and a failed
        // fetch never calls back.
        mFirebaseRemoteConfig.fetchAndActivate().addOnCompleteListener(activity) { task ->
            if (task.isSuccessful) {
                val forceUpdateRequired =
                    mFirebaseRemoteConfig.getBoolean("android_force_update_required")
                val minimumVersionCode =
                    mFirebaseRemoteConfig.getLong("android_minimum_version_code")

                callback(forceUpdateRequired, minimumVersionCode)
            }
        }
    }

    fun showPrompt(context: Context) {
        val packageName: String = context.getPackageName()

        val alertBuilder = AlertDialog.Builder(context)
        // The dialog cannot be dismissed with back or an outside tap, so Ok is the only way out.
        alertBuilder.setCancelable(false)
        alertBuilder.setTitle(context.resources.getString(R.string.required_upgrade))
        alertBuilder.setMessage(context.resources.getString(R.string.new_version_message))
        alertBuilder.setNegativeButton("Ok") { dialogInterface, i ->
            try {
                context.startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=$packageName")
                    )
                )
            } catch (exception: ActivityNotFoundException) {
                context.startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
                    )
                )
            }
        }
        val alert = alertBuilder.create()
        alert.show()
    }

}
