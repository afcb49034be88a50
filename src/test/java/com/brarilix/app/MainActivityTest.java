/*
 * Builds MainActivity under Robolectric after the manifest's content providers are created. It
 * checks the station list, the intent a tap sends, the remote-config defaults with no prompt, and
 * how the update prompt behaves.
 */
package com.brarilix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.brarilix.app.model.Station;
import com.brarilix.app.util.RemoteConfigHelper;
import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void startProcess() throws Exception {
        // Runs before every activity build, as a real process start would, so the providers'
        // start-up code has already run.
        AppHost.startProviders();
    }

    @Test
    public void listsTheStationsAndOpensThePickedOne() {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView stations = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        // Five stations, with Instrumental first.
        assertEquals(5, stations.getCount());
        assertEquals("Instrumental", ((Map<?, ?>) stations.getItemAtPosition(0)).get("title"));
        // A null view works because the listener uses only the position.
        stations.performItemClick(null, 2, 2);
        Intent opened = shadowOf(launcher).getNextStartedActivity();
        assertEquals(StationActivity.class.getName(), opened.getComponent().getClassName());
        // Unwraps the same two levels MainActivity wraps: the "bundle" extra, then "station"
        // inside it.
        Station station = opened.getBundleExtra("bundle").getParcelable("station");
        assertEquals("Kids", station.getTitle());
    }

    @Test
    public void startsWithFirebaseAndTheDefaultsAndNoPrompt() {
        Robolectric.buildActivity(MainActivity.class).setup();
        // Lets the remote-config initialization finish its posted work before anything is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(FirebaseApp.getApps(RuntimeEnvironment.getApplication()).isEmpty());
        FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        assertFalse(config.getBoolean("android_force_update_required"));
        // The defaults are no forced update and minimum version 1, so no dialog appears.
        assertEquals(1, config.getLong("android_minimum_version_code"));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void promptCannotBeCancelledAndOpensTheStore() {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        RemoteConfigHelper.INSTANCE.showPrompt(launcher);
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        // Not cancelable, so the back key does not dismiss it.
        assertFalse(shadowOf(prompt).isCancelable());
        assertEquals(launcher.getString(R.string.new_version_message),
                ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
        // The negative button is the one that opens the store.
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A market link with the app's own package id.
        assertEquals("market://details?id=com.brarilix.app",
                shadowOf(launcher).getNextStartedActivity().getData().toString());
    }
}
