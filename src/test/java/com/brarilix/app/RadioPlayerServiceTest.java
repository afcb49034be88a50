/*
 * Drives the app's RadioPlayerService under Robolectric against a local TestRadio server, checking
 * how playback reacts to connectivity broadcasts, a ringing call, and the round trip from the
 * station screen to the player notification and back. Every test starts from the same state:
 * services started through AppHost and the service already playing a station whose stream is the
 * server's /3 path. Afterwards the services are stopped before the server closes. Waits go through
 * AppHost.runUntil, which takes a condition and a limit in milliseconds and whose boolean result
 * the tests assert on.
 */
package com.brarilix.app;

import static com.brarilix.app.AppHost.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.brarilix.app.application.AbidingApplication;
import com.brarilix.app.model.Station;
import com.brarilix.app.service.RadioPlayerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class RadioPlayerServiceTest {
    private final AbidingApplication app = (AbidingApplication) RuntimeEnvironment.getApplication();
    private TestRadio radio;
    private RadioPlayerService service;
    private Station station;

    @Before
    public void play() throws Exception {
        radio = new TestRadio();
        AppHost.startServices();
        service = AppHost.radioPlayerService;
        station = radio.station("Kids", "Bible Songs for Children");
        service.startRadioPlayer(station);
        // Setup fails unless the stream really starts within ten seconds, so each test begins in
        // the playing state.
        assertTrue(runUntil(service::isPlaying, 10000));
    }

    @After
    public void close() {
        // Services stop first, which ends the player's connection to /3; that handler otherwise
        // keeps writing until the client goes away.
        AppHost.stopServices();
        radio.close();
    }

    @Test
    public void networkLossStopsAndKeepsTheStationAndItsReturnRestarts() throws Exception {
        // A connectivity broadcast with EXTRA_NO_CONNECTIVITY set to true stands for losing the
        // network; the service must stop yet keep its station so it can resume.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        assertTrue(runUntil(() -> !service.isPlaying(), 5000));
        assertEquals(station, service.getCurrentStation());
        // Clearing the log makes the later /3 check prove a fresh connection after the network
        // returns, not the one made during setup.
        radio.requests.clear();
        // The same action without the extra reads as the network coming back.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(runUntil(service::isPlaying, 10000));
        assertTrue(radio.requests.contains("/3"));

        // After an explicit stop, a loss-and-return pair must not restart playback: assertFalse on
        // a two-second runUntil means isPlaying never became true in that time.
        service.stopRadioPlayer(false, true);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertFalse(runUntil(service::isPlaying, 2000));
    }

    @Test
    public void aCallStopsPlayback() throws Exception {
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // Robolectric's TelephonyManager shadow sets the call state; a ringing phone must stop
        // playback but leave the current station in place.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertTrue(runUntil(() -> !service.isPlaying(), 5000));
        assertEquals(station, service.getCurrentStation());
    }

    @Test
    public void theScreenStartsItInTheForegroundAndItsNotificationReopensTheScreenPlaying() throws Exception {
        // A bare start command must not put the service in the foreground; only opening
        // StationActivity below does.
        service.onStartCommand(new Intent(), 0, 1);
        assertNull(shadowOf(service).getLastForegroundNotification());
        Bundle bundle = new Bundle();
        bundle.putParcelable("station", station);
        ActivityController<StationActivity> screen = Robolectric.buildActivity(StationActivity.class,
                new Intent(app, StationActivity.class).putExtra("bundle", bundle)).setup();
        assertTrue(runUntil(() -> shadowOf(service).getLastForegroundNotification() != null && service.isPlaying(), 10000));

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Takes the first posted notification that carries a content intent, expected to be the
        // player's, with the station title and description.
        Notification notification = shadowOf(manager).getAllNotifications().stream()
                .filter(posted -> posted.contentIntent != null).findFirst().get();
        assertEquals("Kids", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Bible Songs for Children", notification.extras.getString(Notification.EXTRA_TEXT));
        // The saved intent is what tapping the notification would launch: StationActivity flagged
        // as already playing.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(StationActivity.class.getName(), tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra(StationActivity.STATUS_ALREADY_PLAYING, false));

        StationActivity reopened = AppHost.start(tap);
        // A condition that never holds just lets the reopened screen and the service run pending
        // work for one second.
        runUntil(() -> false, 1000);
        assertEquals("Kids", reopened.getTitle().toString());
        // The pause icon, with the service still playing, shows the reopened screen joined the
        // running playback.
        assertEquals(R.drawable.pausebig, shadowOf(reopened.findViewById(R.id.playButton).getBackground()).getCreatedFromResId());
        assertTrue(service.isPlaying());
        // The first screen is torn down here because close() only stops services and the server.
        screen.pause().stop().destroy();
    }
}
