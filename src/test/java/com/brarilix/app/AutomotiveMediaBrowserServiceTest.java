/*
 * Tests the media browser service under Robolectric, with AppHost creating and binding all three
 * services before each test and destroying them after. Reflection reads the session's
 * implementation, its command callback, playback state and metadata. That lets the tests issue
 * commands as a media client would and check what the session then reports. Cases cover which
 * callers may browse, the station list, giving up audio focus on destroy, playing by id and by
 * search, and metadata filled from a station's recent-tracks feed.
 */
package com.brarilix.app;

import static com.brarilix.app.AppHost.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Process;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.media.ChildrenResult;

import com.brarilix.app.service.AutomotiveMediaBrowserService;
import com.brarilix.app.service.RadioPlayerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class AutomotiveMediaBrowserServiceTest {
    private AutomotiveMediaBrowserService service;
    private RadioPlayerService player;
    /** The session's implementation, where the framework hands commands and reads the state. */
    private Object session;
    private MediaSessionCompat.Callback commands;

    @Before
    public void create() throws Exception {
        AppHost.startServices();
        service = AppHost.mediaBrowserService;
        player = AppHost.radioPlayerService;
        // An always-true condition runs the main looper once, about 100 ms, and delivers any
        // pending start intents before the session is read.
        runUntil(() -> true, 0);
        session = field(field(service, "session"), "mImpl");
        // mCallback is the callback the service installed, so calling it directly stands in for a
        // client's transport controls.
        commands = (MediaSessionCompat.Callback) field(session, "mCallback");
    }

    @After
    public void destroy() {
        AppHost.stopServices();
    }

    private static Object field(Object object, String name) {
        // Searches the class and then each superclass, since the field may be declared on a
        // parent; a class with no superclass and no match ends in an exception.
        for (Class<?> type = object.getClass(); ; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                // Needed because these fields are private.
                field.setAccessible(true);
                return field.get(object);
            } catch (NoSuchFieldException inSuperclass) {
                if (type.getSuperclass() == null) throw new IllegalStateException(inSuperclass);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private int state() {
        return ((PlaybackStateCompat) field(session, "mPlaybackState")).getState();
    }

    private MediaMetadataCompat metadata() {
        return (MediaMetadataCompat) field(session, "mMetadata");
    }

    @Test
    public void knownCallersBrowseTheStationsOthersGetTheEmptyRoot() {
        // An ordinary app uid, so this caller passes on its package name alone.
        assertEquals("abiding_root", service.onGetRoot("com.google.android.projection.gearhead", 10123, null).getRootId());
        assertEquals("abiding_root", service.onGetRoot("com.brarilix.app", Process.myUid(), null).getRootId());
        assertEquals("abiding_root", service.onGetRoot("android", Process.SYSTEM_UID, null).getRootId());
        // Unknown callers get a root whose children are empty rather than an error.
        assertEquals("@empty@", service.onGetRoot("com.example.unknown", 10999, null).getRootId());

        ChildrenResult children = new ChildrenResult();
        service.onLoadChildren("abiding_root", children);
        // One item per station, five in all; the third's id is "2".
        assertEquals(5, children.items.size());
        MediaBrowserCompat.MediaItem third = children.items.get(2);
        assertEquals("2", third.getMediaId());
        assertEquals("Kids", third.getDescription().getTitle());
        assertEquals("Bible Songs for Children", third.getDescription().getDescription());
        assertTrue(third.isPlayable());

        ChildrenResult empty = new ChildrenResult();
        service.onLoadChildren("@empty@", empty);
        assertTrue(empty.items.isEmpty());
    }

    @Test
    public void destroyingGivesUpAudioFocusAndReleasesTheSession() {
        AudioManager audio = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
        // Focus was requested while the services were created, so this is the request the service
        // made.
        AudioFocusRequest request = shadowOf(audio).getLastAudioFocusRequest().audioFocusRequest;
        AppHost.stopServices();
        // Destroying must abandon that same request.
        assertEquals(request, shadowOf(audio).getLastAbandonedAudioFocusRequest());
        assertTrue((Boolean) field(session, "mDestroyed"));
    }

    @Test
    public void playsFromMediaIdAndSearchAndPauses() throws Exception {
        commands.onPlayFromMediaId("3", null);
        // Media id 3 picks the fourth station.
        assertEquals("Bluegrass Hymns", player.getCurrentStation().getTitle());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state());
        // Before any feed is read, the artist line shows a placeholder.
        assertEquals("Loading...", metadata().getString(MediaMetadataCompat.METADATA_KEY_ARTIST));

        commands.onPause();
        // Pausing keeps the current station.
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state());
        assertEquals("Bluegrass Hymns", player.getCurrentStation().getTitle());

        commands.onPlayFromSearch("jazz", null);
        // A "jazz" search changes nothing here: playback stays paused.
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state());

        commands.onPlayFromSearch("", null);
        // An empty query resumes playing.
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state());

        commands.onPlayFromSearch("christmas music", null);
        // A multi-word query can still pick a station: this one selects Seasonal.
        assertEquals("Seasonal", player.getCurrentStation().getTitle());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state());
    }

    @Test
    public void metadataShowsTheTrackOnceTheFeedIsRead() throws Exception {
        try (TestRadio radio = new TestRadio()) {
            radio.feed = "[" + radio.track("Amazing Grace", "The Singers", "Hymns I") + "]";
            commands.onPlayFromMediaId("0", null);
            // Still the placeholder right after choosing a station, before its feed is read.
            assertEquals("Loading...", metadata().getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
            // Points the player at the test radio's station, whose feed holds the single track set
            // above.
            player.startRadioPlayer(radio.station("Morning Hymns", "Hymns from the test server"));
            // Waits up to 10 s of looper runs for the feed read to reach the session metadata.
            assertTrue(runUntil(() -> "The Singers".equals(metadata().getString(MediaMetadataCompat.METADATA_KEY_ARTIST)), 10000));
            assertEquals("Amazing Grace", metadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE));
            // The album line carries the station's title, not the track's album.
            assertEquals("Morning Hymns", metadata().getString(MediaMetadataCompat.METADATA_KEY_ALBUM));
        }
    }
}
