/*
 * Lists radio stations to media browser clients and turns their session commands into calls on a
 * bound radio player service. onCreate wires everything in order: it requests audio focus, builds
 * the media session and its callback, prepares two service connections, registers a status
 * receiver, then binds both services. Session commands, focus changes and received broadcasts all
 * pass through playStation, pausePlayback and setMediaPlaybackState, which share currentStation
 * and currentStatus. Now-playing metadata comes from populateScreen, which shows a loading
 * placeholder until a "DONE" status broadcast arrives and then shows the first entry of the other
 * service's recent list.
 */
package com.brarilix.app.service

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.core.content.ContextCompat
import androidx.media.MediaBrowserServiceCompat
import androidx.media.utils.MediaConstants
import com.brarilix.app.R
import com.brarilix.app.StationActivity
import com.brarilix.app.model.Station
import com.brarilix.app.util.StationHelper
import kotlin.random.Random

class AutomotiveMediaBrowserService : MediaBrowserServiceCompat() {
    /**
     * Root id given to callers the validator accepts; onLoadChildren fills only this id.
     */
    private val MY_MEDIA_ROOT_ID = "abiding_root"
    private val CONTENT_STYLE_SUPPORTED = "android.media.browse.CONTENT_STYLE_SUPPORTED"
    /**
     * Root id for callers the validator rejects; they can still connect, but browsing this root
     * returns an empty list.
     */
    private val ABIDING_EMPTY_ROOT = "@empty@"
    /**
     * Local status codes passed to setMediaPlaybackState and stored in currentStatus; each maps to
     * exactly one PlaybackStateCompat state in that method.
     */
    private val PLAY = 1
    private val PAUSE = 2
    private val BUFFERING = 3
    private val CONNECTING = 4
    private val STOPPED = 5
    /**
     * Last code given to setMediaPlaybackState; the receiver compares against it so repeated
     * status broadcasts don't republish the same state. Starts as STOPPED, the state set at the
     * end of session setup.
     */
    private var currentStatus: Int = STOPPED
    /**
     * Restored on a gain only while isDucked, so a gain without a duck leaves the volume alone.
     */
    private var preDuckStreamVolume: Int = 0
    /**
     * Set by startDucking and cleared by stopDucking.
     */
    private var isDucked = false
    /**
     * Built only on API 26 and above; onDestroy dereferences it with !! on those versions, so it
     * must be set by then.
     */
    private var audioFocusRequest: AudioFocusRequest? = null
    private lateinit var packageValidator: PackageValidator
    private lateinit var session: MediaSessionCompat
    /**
     * Both bound service references are null until their connection callbacks run and again after
     * a disconnect; each use goes through ?.let, so commands that arrive before binding completes
     * do nothing.
     */
    private var arService: BrariLixService? = null
    private var mRPService: RadioPlayerService? = null
    private lateinit var mARSConnection: ServiceConnection
    private lateinit var mRPSConnection: ServiceConnection
    /**
     * False from each new station pick until a "DONE" status broadcast arrives; it decides which
     * branch populateScreen takes.
     */
    private var hasUpdatedRecent = false
    private lateinit var audioManager: AudioManager
    private var currentStation: Station? = null
    /**
     * One listener serves both focus request paths. Permanent and transient loss both pause, and
     * gain resumes the last station. Manual ducking runs only below API 31; on newer versions the
     * can-duck case does nothing here.
     */
    private val afChangeListener =
        AudioManager.OnAudioFocusChangeListener { focusChange ->
            when (focusChange) {
                (AudioManager.AUDIOFOCUS_LOSS) -> {
                    pausePlayback()
                }
                (AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) -> {
                    pausePlayback()
                }
                (AudioManager.AUDIOFOCUS_GAIN) -> {
                    // Restores the volume before resuming, so a duck followed by a gain ends at
                    // the pre-duck level.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) stopDucking()
                    playOrResumePlayback()
                }
                (AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) -> {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) startDucking()
                }
            }
        }

    /**
     * Every caller gets a root with the same content-style extras; only validated callers get the
     * root that lists stations.
     */
    override fun onGetRoot(clientPackageName: String, clientUid: Int, rootHints: Bundle?): BrowserRoot? {

        val isKnownCaller = packageValidator.isKnownCaller(clientPackageName, clientUid)
        val bundle = Bundle()
        // Asks the client to lay out browsable items as grid items.
        bundle.putInt(
            "android.media.browse.CONTENT_STYLE_BROWSABLE_HINT",
            MediaConstants.DESCRIPTION_EXTRAS_VALUE_CONTENT_STYLE_GRID_ITEM
        )
        bundle.putBoolean(CONTENT_STYLE_SUPPORTED, true)
        return if (isKnownCaller) {
            BrowserRoot(MY_MEDIA_ROOT_ID, bundle)
        } else {
            BrowserRoot(ABIDING_EMPTY_ROOT, bundle)
        }
    }

    override fun onLoadChildren(
        parentId: String,
        result: Result<MutableList<MediaBrowserCompat.MediaItem>>
    ) {
        val mediaItems: ArrayList<MediaBrowserCompat.MediaItem> = arrayListOf()
        // Reloaded on each call; each station becomes one playable item in list order.
        val stations = StationHelper.getStations(this)
        // Only the main root is filled; any other parent id, including the empty root, gets the
        // empty list.
        if (MY_MEDIA_ROOT_ID == parentId) {
            for (station in stations) {
                val descriptionBuilder = MediaDescriptionCompat.Builder()
                descriptionBuilder.setDescription(station.description)
                descriptionBuilder.setTitle(station.title)
                // The media id is the station's index as text, and onPlayFromMediaId parses it
                // back with toInt and uses it as a list position. For example, a station with
                // index 3 gets media id "3", which selects stations[3].
                descriptionBuilder.setMediaId(station.index.toString())

                val bundle = Bundle()
                // Asks the client to draw playable items in the category grid style.
                bundle.putInt(
                    "android.media.browse.CONTENT_STYLE_PLAYABLE_HINT",
                    MediaConstants.DESCRIPTION_EXTRAS_VALUE_CONTENT_STYLE_CATEGORY_GRID_ITEM
                )
                descriptionBuilder.setExtras(bundle)
                val mediaItem = MediaBrowserCompat.MediaItem(
                    descriptionBuilder.build(),
                    MediaBrowserCompat.MediaItem.FLAG_PLAYABLE
                )
                mediaItems.add(mediaItem)
            }
        }
        // Sent synchronously, even when the list is empty.
        result.sendResult(mediaItems)
    }

    override fun onCreate() {
        super.onCreate()
        // Opens StationActivity as soon as the service is created; NEW_TASK is needed because a
        // Service context has no activity task to launch into.
        val openIntent = Intent(this, StationActivity::class.java)
        openIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(openIntent)
        // Captured once here; onPlayFromMediaId indexes into this list, while onPlayFromSearch
        // reloads through StationHelper.
        val stations = StationHelper.getStations(this)
        packageValidator = PackageValidator(this, R.xml.allowed_media_browser_callers)
        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Seeds the saved volume with a real level before any duck happens.
        preDuckStreamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)

        // On API 26 and above the request object is built once and kept so onDestroy can abandon
        // the same request; older versions use the stream-based call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioFocusRequest =
                AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build()
                    )
                    .setWillPauseWhenDucked(false)
                    .setAcceptsDelayedFocusGain(true)
                    .setOnAudioFocusChangeListener(afChangeListener)
                    .build()
            audioManager.requestAudioFocus(audioFocusRequest!!)
        } else {
            val requestResult = audioManager.requestAudioFocus(
                afChangeListener,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN
            )

            // On this path playback resumes right after a grant, which only has an effect once
            // currentStation has been set.
            if (requestResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                playOrResumePlayback()
            }
        }

        // The session must exist and be active before its token is published below.
        session = MediaSessionCompat(this, "abiding_radio_session")
        session.isActive = true
        session.setCallback(object : MediaSessionCompat.Callback() {
            override fun onPlay() {
                super.onPlay()
                playOrResumePlayback()
            }

            override fun onPause() {
                super.onPause()
                pausePlayback()
            }

            override fun onPlayFromMediaId(mediaId: String?, extras: Bundle?) {
                super.onPlayFromMediaId(mediaId, extras)
                // A null id is ignored. Resetting hasUpdatedRecent makes populateScreen show the
                // "Loading..." placeholder until the next DONE broadcast.
                if (mediaId != null) {
                    hasUpdatedRecent = false
                    currentStation = stations[mediaId.toInt()]
                    currentStation?.let { station ->
                        mRPService?.let {
                            it.startRadioPlayer(station)
                            broadcastPlaying()
                            setMediaPlaybackState(PLAY)
                            populateScreen()
                        }
                    }
                }
            }

            override fun onPlayFromSearch(query: String?, extras: Bundle?) {
                super.onPlayFromSearch(query, extras)
                // Each station's searchString is split on spaces, and the first station in list
                // order with any word found in the query, ignoring case, is played. For example,
                // the words "smooth jazz" match the query "play jazz" on "jazz". A null or empty
                // query picks a random station instead.
                if (query != null && query.isNotEmpty()) {
                    val allStations = StationHelper.getStations(this@AutomotiveMediaBrowserService)

                    // Play the first station whose search words appear in the query
                    for (station in allStations) {
                        val searchStrings = station.searchString.split(" ")
                        for (searchString in searchStrings) {
                            if (query.contains(searchString, true)) {
                                playStation(station)
                                return
                            }
                        }
                    }
                } else {
                    val allStations = StationHelper.getStations(this@AutomotiveMediaBrowserService)
                    // The upper bound of nextInt is exclusive, so the index runs from 0 to size -
                    // 1.
                    val station = allStations[Random.nextInt(0, allStations.size)]
                    playStation(station)
                }
            }
        })
        // Publishing the token lets browser clients reach the session; the initial STOPPED state
        // offers only play-from-media-id.
        sessionToken = session.sessionToken
        setMediaPlaybackState(STOPPED)

        // Each connection stores the service reference from the binder; both are created before
        // bindService is called at the end of onCreate.
        mARSConnection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName, service: IBinder) {
                val binder = service as BrariLixService.BrariLixBinder
                arService = binder.service
            }

            override fun onServiceDisconnected(name: ComponentName) {
                arService = null
            }
        }


        mRPSConnection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName, service: IBinder) {
                val binder = service as RadioPlayerService.RadioPlayerBinder
                mRPService = binder.service
            }

            override fun onServiceDisconnected(name: ComponentName) {
                mRPService = null
            }
        }

        // Listens for the notification status action and for STATUS_STOPPED and STATUS_PLAYING,
        // which broadcastPlaying and pausePlayback in this class also send. RECEIVER_NOT_EXPORTED
        // keeps other apps' broadcasts from reaching the receiver.
        val intentFilter = IntentFilter()
        intentFilter.addAction("net.secondswipe.brarilix.abidingradioservice.intent.notification.json")
        intentFilter.addAction(STATUS_STOPPED)
        intentFilter.addAction(STATUS_PLAYING)
        ContextCompat.registerReceiver(
            this,
            broadcastReceiver,
            intentFilter,
            ContextCompat.RECEIVER_NOT_EXPORTED
        )

        // Binding comes last, so the connection objects and the receiver already exist when the
        // connection callbacks arrive.
        val intent = Intent(this, RadioPlayerService::class.java)
        bindService(intent, mRPSConnection, BIND_AUTO_CREATE)
        val intent2 = Intent(this, BrariLixService::class.java)
        bindService(intent2, mARSConnection, BIND_AUTO_CREATE)
    }

    /**
     * Saves the current music volume, then sets half of it truncated to an int: a volume of 7
     * becomes 3, and a volume of 1 becomes 0.
     */
    private fun startDucking() {
        preDuckStreamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
        isDucked = true
        audioManager.setStreamVolume(
            AudioManager.STREAM_MUSIC,
            (0.5 * preDuckStreamVolume).toInt(),
            0
        )
    }

    private fun stopDucking() {
        // Restores the volume only while a duck is active, then clears the flag either way.
        if (isDucked) audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, preDuckStreamVolume, 0)
        isDucked = false
    }


    /**
     * Does nothing unless the player service is bound; otherwise starts the station, broadcasts
     * STATUS_PLAYING carrying currentStation and marks the session as playing.
     */
    private fun playStation(station: Station) {
        mRPService?.let {
            it.startRadioPlayer(station)
            broadcastPlaying()
            setMediaPlaybackState(PLAY)
        }
    }

    private fun pausePlayback() {
        mRPService?.let {
            // Both flags are passed as false. The session is then marked PAUSE before
            // STATUS_STOPPED is broadcast, so the receiver skips its STOPPED update and the
            // session stays shown as paused.
            it.stopRadioPlayer(false, false)
            setMediaPlaybackState(PAUSE)
            sendBroadcast(
                Intent(
                    STATUS_STOPPED
                )
            )
        }
    }

    /**
     * Resumes only the last chosen station; with none chosen yet, a gain or play command does
     * nothing.
     */
    private fun playOrResumePlayback() {
        currentStation?.let { playStation(it) }
    }

    /**
     * Works in two phases. Before DONE, it shows the placeholder artist "Loading..." with the
     * station title. After DONE, it shows the first recent entry with the station title as the
     * album. Duration -1 gives the item no fixed length. If the recent list is empty or the
     * service is unbound, the metadata is left unchanged.
     */
    private fun populateScreen() {
        if (!this.hasUpdatedRecent) {
            session.setMetadata(
                MediaMetadataCompat.Builder()
                    .putText(
                        MediaMetadataCompat.METADATA_KEY_ARTIST,
                        "Loading..."
                    )
                    .putText(MediaMetadataCompat.METADATA_KEY_TITLE, currentStation?.title)
                    .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, -1L)
                    .build()
            )
        } else {
            if (arService?.recentList?.isNotEmpty() == true) {
                this.arService?.let { ars ->
                    val recent = ars.recentList[0]
                    session.setMetadata(
                        MediaMetadataCompat.Builder()
                            .putText(MediaMetadataCompat.METADATA_KEY_TITLE, recent.title)
                            .putText(MediaMetadataCompat.METADATA_KEY_ARTIST, recent.artist)
                            .putText(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, recent.image)
                            .putText(MediaMetadataCompat.METADATA_KEY_ALBUM, currentStation?.title)
                            .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, -1L)
                            .build()
                    )
                }
            }
        }
    }

    private fun broadcastPlaying() {
        val intent = Intent(STATUS_PLAYING)
        // The station rides as an extra so the receiver can restore it with getParcelable under
        // the same key.
        intent.putExtra(CURRENT_STATION, currentStation)
        sendBroadcast(intent)
    }

    private fun setMediaPlaybackState(state: Int) {
        // Playing and paused offer the play/pause toggle, buffering and connecting offer stop, and
        // stopped offers play-from-media-id. Position is unknown and speed is 1.0 in each case. An
        // unknown code still gets stored, and the session receives a null state.
        val playbackState = when {
            state == PLAY -> {
                PlaybackStateCompat.Builder()
                    .setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE)
                    .setState(
                        PlaybackStateCompat.STATE_PLAYING,
                        PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN,
                        1.0f
                    )
                    .build()
            }
            state == PAUSE -> {
                PlaybackStateCompat.Builder()
                    .setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE)
                    .setState(
                        PlaybackStateCompat.STATE_PAUSED,
                        PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN,
                        1.0f
                    )
                    .build()
            }
            state == BUFFERING -> {
                PlaybackStateCompat.Builder()
                    .setActions(PlaybackStateCompat.ACTION_STOP)
                    .setState(
                        PlaybackStateCompat.STATE_BUFFERING,
                        PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN,
                        1.0f
                    )
                    .build()
            }
            state == CONNECTING -> {
                PlaybackStateCompat.Builder()
                    .setActions(PlaybackStateCompat.ACTION_STOP)
                    .setState(
                        PlaybackStateCompat.STATE_CONNECTING,
                        PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN,
                        1.0f
                    )
                    .build()
            }
            state == STOPPED -> {
                PlaybackStateCompat.Builder()
                    .setActions(PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID)
                    .setState(
                        PlaybackStateCompat.STATE_STOPPED,
                        PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN,
                        1.0f
                    )
                    .build()
            }
            else -> null
        }

        currentStatus = state
        session.setPlaybackState(playbackState)
    }


    /**
     * Teardown mirrors onCreate: it unbinds both services, unregisters the receiver, abandons
     * focus by the same API-level path used to request it, and releases the session.
     */
    override fun onDestroy() {
        super.onDestroy()
        unbindService(mARSConnection)
        unbindService(mRPSConnection)
        unregisterReceiver(broadcastReceiver)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            audioManager.abandonAudioFocus(afChangeListener)
        } else {
            audioManager.abandonAudioFocusRequest(audioFocusRequest!!)
        }
        session.release()
    }

    /**
     * A DONE status flips hasUpdatedRecent and refreshes the metadata. STATUS_PLAYING sets PLAY
     * unless already playing and adopts the broadcast station. STATUS_STOPPED moves to STOPPED
     * unless the session is already stopped or paused, so a pause made by this service stays shown
     * as paused.
     */
    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent != null) {
                if (intent.action == "net.secondswipe.brarilix.abidingradioservice.intent.notification.json") {
                    val extras = intent.extras
                    if (extras != null) {
                        val status = extras.getString("STATUS")
                        if (status == "DONE") {
                            hasUpdatedRecent = true
                            populateScreen()
                        }
                    }
                }
                if (intent.action == STATUS_PLAYING) {
                    if (currentStatus != PLAY) {
                        setMediaPlaybackState(PLAY)
                    }
                    val extras = intent.extras
                    if (extras != null) {
                        // Keeps currentStation in step with playback started elsewhere, so a later
                        // focus gain or play command resumes that station.
                        extras.getParcelable<Station>(CURRENT_STATION)?.let { currentStation = it }
                    }
                } else if (intent.action == STATUS_STOPPED) {
                    if (currentStatus != STOPPED && currentStatus != PAUSE) {
                        setMediaPlaybackState(STOPPED)
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Action names and the extra key shared by the senders and the receiver of the status
         * broadcasts.
         */
        const val CURRENT_STATION = "current_station"
        const val STATUS_PLAYING = "Playing"
        const val STATUS_STOPPED = "Stopped"
    }
}
