/*
 * Static helpers that call the NotificationChannel and AudioFocusRequest.Builder constructors with
 * the given arguments and return the new object, keeping no state.
 */
package com.brarilix.app;

import android.app.NotificationChannel;
import android.media.AudioFocusRequest;

public final class ApiHelper {

    //Notification Channel constructor
    public static NotificationChannel createNotificationChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    public static AudioFocusRequest.Builder createAudioFocusRequestBuilder(int focusGain) {
        return new AudioFocusRequest.Builder(focusGain);
    }
}
