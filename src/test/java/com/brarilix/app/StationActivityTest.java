/*
 * Exercises StationActivity under Robolectric against a local TestRadio server: the station
 * header, the play button and its network check, the buffering indicator, back, up and swipe-down
 * navigation, the volume bar, the sleep timer dialog, the now-playing feed with its history list,
 * and artwork-driven recolouring. Before each test the server is created, a receiver records the
 * STATUS extra of every buffering or feed broadcast into statuses, and services start. Each test
 * then opens the screen with open() or openWithFeed(), which close() relies on, since it tears
 * down that controller. Small helpers read the play icon's resource id and label text, or wait up
 * to ten seconds for playback.
 */
package com.brarilix.app;

import static com.brarilix.app.AppHost.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NavUtils;
import androidx.mediarouter.app.MediaRouteButton;

import com.brarilix.app.model.Recent;
import com.brarilix.app.service.RadioPlayerService;
import com.brarilix.app.util.OnSwipeTouchListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StationActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private TestRadio radio;
    private ActivityController<StationActivity> controller;
    private StationActivity activity;

    private final List<String> statuses = new ArrayList<>();

    @Before
    public void startRadio() throws Exception {
        radio = new TestRadio();
        IntentFilter filter = new IntentFilter(RadioPlayerService.NOTIFICATION_BUFFERING);
        // Both actions feed one list, so tests can check the order of statuses and that an
        // unreadable feed sends nothing.
        filter.addAction("net.secondswipe.brarilix.abidingradioservice.intent.notification.json");
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                statuses.add(intent.getStringExtra("STATUS"));
            }
        }, filter);
        AppHost.startServices();
    }

    private void open() {
        controller = openStation();
        activity = controller.get();
    }

    private void openWithFeed() {
        // The feed is set before the screen opens, so the first fetch of /recent.json already
        // returns two tracks, the first being the one shown as now playing.
        radio.feed = "[" + radio.track("Amazing Grace", "The Singers", "Hymns I") + ","
                + radio.track("It Is Well", "The Choir", "Hymns II") + "]";
        open();
    }

    private ActivityController<StationActivity> openStation() {
        Bundle bundle = new Bundle();
        // Each opened screen gets the same station, whose stream is the server's /3 path, passed
        // as the extra "bundle" holding "station".
        bundle.putParcelable("station", radio.station("Sacred", "Traditional Christian Vocals"));
        Intent intent = new Intent(app, StationActivity.class).putExtra("bundle", bundle);
        // setup() runs create, start, resume and visible, so the screen has already asked for
        // playback when the test looks at it.
        return Robolectric.buildActivity(StationActivity.class, intent).setup();
    }

    @After
    public void close() {
        // Teardown order: the screen, then the services, then the server.
        controller.pause().stop().destroy();
        AppHost.stopServices();
        radio.close();
    }

    private int playIcon() {
        // Robolectric's drawable shadow reports the resource id the button background was made
        // from, so tests compare icons by id.
        return shadowOf(((Button) activity.findViewById(R.id.playButton)).getBackground()).getCreatedFromResId();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean playing() throws InterruptedException {
        // True as soon as the service reports playing, false after ten seconds without it.
        return runUntil(() -> AppHost.radioPlayerService.isPlaying(), 10000);
    }

    @Test
    public void playsTheStationAndReportsBuffering() throws Exception {
        open();
        assertEquals("Sacred", activity.getTitle().toString());
        assertEquals("Sacred", text(R.id.titleLabel));
        assertEquals("Traditional Christian Vocals", text(R.id.artistLabel));
        assertTrue(playing());
        // /3 in the request log proves the stream came from the station's URL on the test server.
        assertTrue(radio.requests.contains("/3"));
        assertEquals(R.drawable.pausebig, playIcon());
        assertTrue(runUntil(() -> statuses.contains(RadioPlayerService.STATUS_PLAYING), 5000));
        // Buffering must be the first status broadcast, ahead of the Playing status waited for
        // above.
        assertEquals(RadioPlayerService.STATUS_BUFFERING, statuses.get(0));
        assertEquals("Sacred", text(R.id.titleLabel));
    }

    @Test
    public void playButtonTogglesAndNeedsANetwork() throws Exception {
        open();
        assertTrue(playing());
        Button play = activity.findViewById(R.id.playButton);
        play.performClick();
        assertTrue(runUntil(() -> !AppHost.radioPlayerService.isPlaying(), 5000));
        assertEquals(R.drawable.playbig, playIcon());
        play.performClick();
        assertTrue(playing());
        assertEquals(R.drawable.pausebig, playIcon());

        // With no active network, a press while playing must show the station_offline toast and
        // leave the icon at pause.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        play.performClick();
        runUntil(() -> true, 0);
        assertEquals(app.getString(R.string.station_offline), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.pausebig, playIcon());
    }

    @Test
    public void bufferingBroadcastsShowAndHideTheIndicator() throws Exception {
        open();
        View container = activity.findViewById(R.id.bufferContainer);
        View bar = activity.findViewById(R.id.bufferProgressBar);
        // A Buffering status plus a progress fraction of 0.42 must show the bar at 42, so the
        // fraction is scaled by 100.
        app.sendBroadcast(new Intent(RadioPlayerService.NOTIFICATION_BUFFERING).putExtra("STATUS", "Buffering"));
        app.sendBroadcast(new Intent(RadioPlayerService.NOTIFICATION_PROGRESS).putExtra("STATUS", 0.42f));
        // Idling the main looper delivers the broadcasts before the views are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, container.getVisibility());
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(42, ((android.widget.ProgressBar) bar).getProgress());
        // Any other status, here Playing, hides both views again, as INVISIBLE rather than GONE.
        app.sendBroadcast(new Intent(RadioPlayerService.NOTIFICATION_BUFFERING).putExtra("STATUS", "Playing"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, container.getVisibility());
        assertEquals(View.INVISIBLE, bar.getVisibility());
    }

    @Test
    public void backStopsAndUpReturnsToTheLauncher() throws Exception {
        open();
        assertTrue(playing());
        // Back finishes the screen and clears the station, so nothing plays on afterwards.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertNull(AppHost.radioPlayerService.getCurrentStation());
        assertFalse(AppHost.radioPlayerService.isPlaying());

        ActivityController<StationActivity> second = openStation();
        assertTrue(playing());
        // Up goes through the home menu item; the screen's declared parent is MainActivity, and
        // the station is cleared just as with back.
        shadowOf(second.get()).clickMenuItem(android.R.id.home);
        assertEquals(MainActivity.class.getName(), NavUtils.getParentActivityIntent(second.get()).getComponent().getClassName());
        assertNull(AppHost.radioPlayerService.getCurrentStation());
        second.pause().stop().destroy();
    }

    @Test
    public void swipeDownClosesTheScreenAndPlaysOnUntilAStationIsPickedAgain() throws Exception {
        open();
        assertTrue(playing());
        ((OnSwipeTouchListener) shadowOf((View) activity.findViewById(R.id.swipeCloseview)).getOnTouchListener()).onSwipeBottom();
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        // A second of waiting on a never-true condition checks that playback outlives the
        // destroyed screen.
        runUntil(() -> false, 1000);
        assertTrue(AppHost.radioPlayerService.isPlaying());
        radio.requests.clear();
        // Opening the station again must make a fresh request for /3, shown by the cleared log,
        // and show the pause icon.
        open();
        assertTrue(runUntil(() -> radio.requests.contains("/3") && AppHost.radioPlayerService.isPlaying(), 10000));
        assertEquals(R.drawable.pausebig, playIcon());
    }

    @Test
    public void volumeBarAndVolumeKeysFollowEachOther() {
        open();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        SeekBar bar = activity.findViewById(R.id.volumeSeekBar);
        // The seek bar writes straight to the music stream volume; after the stream is set to 6
        // directly, a volume-up key event must leave the bar showing 6, the stream's value.
        bar.setProgress(3);
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 6, 0);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(6, bar.getProgress());
    }

    private AlertDialog openTimerDialog() {
        activity.findViewById(R.id.timerImageButton).performClick();
        // The timer button opens a list dialog, taken as the latest dialog Robolectric's shadow
        // recorded.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void setCustomTime(int hour, int minute) {
        // The third option (position 2) opens a TimePickerDialog; its time is set and confirmed
        // with the positive button.
        openTimerDialog().getListView().performItemClick(null, 2, 2);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void sleepTimerOptionsAndAnInvalidCustomTime() {
        open();
        AlertDialog dialog = openTimerDialog();
        ListView options = dialog.getListView();
        // Exactly three options, the first being 30 minutes; choosing it must toast a message
        // ending in that duration.
        assertEquals(3, options.getCount());
        assertEquals("30 minutes", options.getItemAtPosition(0));
        options.performItemClick(null, 0, 0);
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("30 minutes"));

        // A custom time of 0:00 must be rejected with the invalid_time toast.
        setCustomTime(0, 0);
        assertEquals(app.getString(R.string.invalid_time), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sleepTimerStopsPlaybackWhenDue() throws Exception {
        open();
        assertTrue(playing());
        // The custom time is the wall-clock time one minute from now, so the toast must end in " 1
        // minute" and the icon must return to play within 70 seconds, that minute plus ten seconds
        // of margin.
        Calendar inAMinute = Calendar.getInstance();
        inAMinute.add(Calendar.MINUTE, 1);
        setCustomTime(inAMinute.get(Calendar.HOUR_OF_DAY), inAMinute.get(Calendar.MINUTE));
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(" 1 minute"));
        assertTrue(runUntil(() -> playIcon() == R.drawable.playbig, 70000));
        assertFalse(AppHost.radioPlayerService.isPlaying());
    }

    @Test
    public void nowPlayingShowsTheFeedAndFollowsIt() throws Exception {
        openWithFeed();
        // The first feed entry fills the title, artist and album labels; the list holds both
        // entries in feed order.
        assertTrue(runUntil(() -> text(R.id.titleLabel).equals("Amazing Grace"), 10000));
        assertEquals("The Singers", text(R.id.artistLabel));
        assertEquals("Hymns I", text(R.id.albumLabel));
        ListView list = activity.findViewById(android.R.id.list);
        assertEquals(2, list.getCount());
        assertEquals("It Is Well", ((Recent) list.getItemAtPosition(1)).getTitle());

        // The new feed puts a different track first; advancing the main looper by 30 seconds of
        // virtual time lets the next fetch run, after which that track leads and the list still
        // holds two, so it is replaced, not appended to.
        radio.feed = "[" + radio.track("Be Thou My Vision", "The Band", "Hymns III") + ","
                + radio.track("Amazing Grace", "The Singers", "Hymns I") + "]";
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(runUntil(() -> text(R.id.titleLabel).equals("Be Thou My Vision"), 10000));
        assertEquals("Be Thou My Vision", ((Recent) list.getItemAtPosition(0)).getTitle());
        assertEquals(2, list.getCount());
    }

    @Test
    public void artLoadsAndRecoloursTheScreen() throws Exception {
        openWithFeed();
        View main = activity.findViewById(R.id.mainView);
        // The wait ends once the main background leaves 0xFF263238, the colour it is expected to
        // start with, and the art must have been fetched from /art.png.
        assertTrue(runUntil(() -> ((ColorDrawable) main.getBackground()).getColor() != 0xFF263238, 15000));
        assertTrue(radio.requests.contains("/art.png"));
        BitmapDrawable art = (BitmapDrawable) ((ImageView) activity.findViewById(R.id.art)).getDrawable();
        // The image view holds the decoded art: the server's solid red PNG gives 0xFFB71C1C at any
        // pixel, with full alpha added.
        assertEquals(0xFFB71C1C, art.getBitmap().getPixel(0, 0));
        assertNotEquals(null, ((ImageView) activity.findViewById(R.id.timerImageButton)).getDrawable().getColorFilter());
        // MediaRouteButton keeps its icon in the private field mRemoteIndicator, read by
        // reflection to check it is tinted white with SRC_IN.
        Field indicator = MediaRouteButton.class.getDeclaredField("mRemoteIndicator");
        indicator.setAccessible(true);
        assertEquals(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN),
                ((Drawable) indicator.get(activity.findViewById(R.id.media_route_button))).getColorFilter());
    }

    @Test
    public void anUnreadableFeedLeavesTheScreenAndSendsNothing() throws Exception {
        openWithFeed();
        assertTrue(runUntil(() -> text(R.id.titleLabel).equals("Amazing Grace"), 10000));
        statuses.clear();
        // From here /recent.json answers 500; after the next fetch the labels, list and status log
        // must be as before, with no DONE status.
        radio.feed = null;
        radio.requests.clear();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(runUntil(() -> radio.requests.contains("/recent.json"), 10000));
        // One more second so any broadcast from the failed fetch has time to arrive.
        runUntil(() -> false, 1000);
        assertFalse(statuses.contains("DONE"));
        assertEquals("Amazing Grace", text(R.id.titleLabel));
        assertEquals(2, ((ListView) activity.findViewById(android.R.id.list)).getCount());
    }
}
