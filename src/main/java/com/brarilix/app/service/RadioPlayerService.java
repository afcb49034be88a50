/*
 * Streams a radio station's audio through ExoPlayer, or hands it to a Cast device when a Cast
 * session is available, and reports each change by broadcast intents. onCreate registers the
 * connectivity and call-state listeners, binds BrariLixService, prepares the wake locks, builds
 * both players and the media notification; onDestroy undoes each of these. Clients bind, reach the
 * service through RadioPlayerBinder and drive it with startRadioPlayer and stopRadioPlayer. The
 * shared mIsPaused flag turns startRadioPlayer into a no-op until a stop with isPause false clears
 * it. Connectivity loss and phone calls stop playback but keep the station, so a later reconnect
 * can restart it.
 */
package com.brarilix.app.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.brarilix.app.R;
import com.brarilix.app.StationActivity;
import com.brarilix.app.application.AbidingApplication;
import com.brarilix.app.model.Recent;
import com.brarilix.app.model.Station;
import com.brarilix.app.util.Utils;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.MediaMetadata;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ext.cast.CastPlayer;
import com.google.android.exoplayer2.ext.cast.SessionAvailabilityListener;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.ui.PlayerNotificationManager;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class RadioPlayerService extends Service {
    private static final String TAG = "RadioPlayerService";
    /**
     * Bound in initServices and unbound in onDestroy; it is never reset to null.
     */
    private ServiceConnection mARSConnection;//Abiding Radio Service connection
    private BrariLixService mARService;//Abiding Radio Service
    private ConnectivityBroadcastReceiver mConnectivityBroadcastReceiver;
    private PhoneCallListener mPhoneCallListener;
    private PowerManager.WakeLock cpuWakeLock;
    private WifiManager.WifiLock wifiWakeLock;
    private AudioManager mAudioManager;
    private RadioPlayerBinder mBinder;
    /**
     * Set only by stopRadioPlayer's isPause argument and cleared at the end of startRadioPlayer;
     * while true, every start request, including reconnect restarts, returns at once.
     */
    private boolean mIsPaused;
    /**
     * Read by the cast handoff, the notification adapter and reconnect restarts; it becomes null
     * only through stopRadioPlayer with clearStation true.
     */
    private Station mCurrentStation;
    /**
     * Final and created once, so getMetadata's non-null branch is the one taken, and the artwork
     * then depends only on this object's image.
     */
    private final Recent mCurrentRecent = new Recent();
    private Context mContext;
    private static final String CHANNEL_ID = "abiding_channel_id";

    /**
     * The no-argument Handler binds to the looper of the thread that creates the service, and it
     * schedules bufferProgress there.
     */
    private final Handler handler = new Handler();

    /**
     * Carries a value under STATUS, sent through sendNotification.
     */
    public static final String NOTIFICATION = "net.secondswipe.brarilix.abidingradioservice.intent.notification.radioplayer";
    public static final String STATUS = "STATUS";
    /**
     * Carries the buffered fraction as a float under STATUS.
     */
    public static final String NOTIFICATION_PROGRESS = "net.secondswipe.brarilix.abidingradioservice.intent.notification.radioplayer.progress";
    /**
     * Carries STATUS_BUFFERING, STATUS_PLAYING or STATUS_STOPPED under STATUS, following the
     * ExoPlayer state.
     */
    public static final String NOTIFICATION_BUFFERING = "net.secondswipe.brarilix.abidingradioservice.intent.notification.radioplayer.buffering";
    public static final String CURRENT_STATION = "current_station";
    public static final String STATUS_SERVICE_STARTED = "ServiceStarted";
    public static final String STATUS_STOPPED = "Stopped";
    /**
     * STATUS_PLAYING and STATUS_STOPPED also serve as broadcast actions in startRadioPlayer and
     * stopRadioPlayer, not only as STATUS values.
     */
    public static final String STATUS_PLAYING = "Playing";
    public static final String STATUS_BUFFERING = "Buffering";
    public static final String NOTIFICATION_PAUSE = "net.secondswipe.brarilix.abidingradioservice.intent.notification.radioplayer.pause";
    private static final int FOREGROUND_NOTIFICATION_ID = 632;
    /**
     * Id of the media notification posted by PlayerNotificationManager, separate from id 1 used by
     * callStartForeground.
     */
    private static final int NOTIFICATION_ID = 323;
    private PlayerNotificationManager playerNotificationManager;
    private ExoPlayer exoplayer;
    private CastPlayer castPlayer;
    /**
     * Fixed in onCreate from the Play services check; it gates creation of castPlayer and the cast
     * path in startRadioPlayer.
     */
    private boolean isCastAvailable = false;
    /**
     * Only a permanent loss acts, by giving up focus and logging; no case pauses, ducks or resumes
     * the players.
     */
    private final AudioManager.OnAudioFocusChangeListener onAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    mAudioManager.abandonAudioFocus(onAudioFocusChangeListener);
                    Utils.LogI(TAG, "AUDIOFOCUS_LOSS");
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    break;
            }
        }
    };

    /**
     * While buffering, sends the buffered fraction of what playback needs to start, 0 to 1.
     */
    private final Runnable bufferProgress = new Runnable() {
        @Override
        public void run() {
            Intent intent = new Intent(NOTIFICATION_PROGRESS);
            // For example, 1250 ms buffered against a 2500 ms threshold sends 0.5; any amount at
            // or past the threshold is capped at 1.
            intent.putExtra(STATUS, Math.min(1f, exoplayer.getTotalBufferedDuration()
                    / (float) DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_MS));
            sendBroadcast(intent);
            // Reposts itself every 250 ms until onPlaybackStateChanged or onDestroy removes it, so
            // it only runs while ExoPlayer is buffering.
            handler.postDelayed(this, 250);
        }
    };

    /**
     * Local binder: it returns this very instance, so it is only usable by clients in the same
     * process.
     */
    public class RadioPlayerBinder extends Binder {
        public RadioPlayerService getService() {
            return RadioPlayerService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mBinder = new RadioPlayerBinder();
        mContext = getApplicationContext();
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mConnectivityBroadcastReceiver = new ConnectivityBroadcastReceiver();
        IntentFilter intentfilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registered on the application context, and onDestroy unregisters it through that same
        // context.
        mContext.registerReceiver(mConnectivityBroadcastReceiver, intentfilter);
        initReceiver();
        initServices();
        // Must be set before the cast block below, which it gates.
        isCastAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS;
        sendNotification(STATUS, STATUS_SERVICE_STARTED);
        PowerManager powerMngr = (PowerManager) getSystemService(POWER_SERVICE);
        cpuWakeLock = powerMngr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        wifiWakeLock = ((WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, TAG);
        // Counted locks need one release per acquire; startWakeLock releases a held lock before
        // acquiring, so the count stays at one and a single release in releaseWakeLock frees it.
        wifiWakeLock.setReferenceCounted(true);
        exoplayer = new ExoPlayer.Builder(mContext).build();
        exoplayer.addListener(new Player.Listener() {
            @Override
            public void onMetadata(Metadata metadata) {
                // Only the default runs, so stream metadata is not passed on.
                Player.Listener.super.onMetadata(metadata);
            }

            @Override
            public void onPlaybackStateChanged(int playbackState) {
                Intent intent = new Intent(NOTIFICATION_BUFFERING);
                // STATE_READY maps to Playing even while playWhenReady is false, and both
                // STATE_IDLE and STATE_ENDED map to Stopped.
                intent.putExtra(STATUS, playbackState == Player.STATE_BUFFERING ? STATUS_BUFFERING
                        : playbackState == Player.STATE_READY ? STATUS_PLAYING : STATUS_STOPPED);
                sendBroadcast(intent);
                // Removing first means at most one progress loop is ever queued, even after
                // repeated buffering states.
                handler.removeCallbacks(bufferProgress);
                if (playbackState == Player.STATE_BUFFERING) handler.post(bufferProgress);
            }
        });

        if (isCastAvailable) {
            try {
                // If the shared cast context cannot be obtained, the IllegalStateException is
                // caught and castPlayer stays null, which startRadioPlayer and onDestroy both
                // check.
                castPlayer = new CastPlayer(CastContext.getSharedInstance(this));
                castPlayer.setSessionAvailabilityListener(new SessionAvailabilityListener() {
                    @Override
                    public void onCastSessionAvailable() {
                        // A new session moves the current station to the Cast device; with no
                        // station kept, startCastPlayback does nothing.
                        startCastPlayback();
                    }

                    @Override
                    public void onCastSessionUnavailable() {

                    }
                });
            } catch (IllegalStateException e){
                e.printStackTrace();
            }
        }


        // Notification channels exist only from Android O on; the media notification below posts
        // to this channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager)
                    getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Abiding Radio", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("Abiding Radio");
            channel.enableLights(true);
            channel.enableVibration(true);
            channel.setShowBadge(false);
            manager.createNotificationChannel(channel);
        }


        // The manager posts and updates its notification itself as the attached player changes;
        // only exoplayer is attached, never castPlayer.
        playerNotificationManager = new PlayerNotificationManager.Builder(this, NOTIFICATION_ID, CHANNEL_ID)
                .setMediaDescriptionAdapter(new DescriptionAdapter())
                .build();

        playerNotificationManager.setPlayer(exoplayer);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY means the system does not recreate the service after killing it.
        callStartForeground(this);
        return START_NOT_STICKY;
    }

    /**
     * Promotes the service only on Android O and later and only while the application reports
     * isForeground; otherwise it stays a background service. The notification is blank, posted on
     * a silent low-importance channel under id 1.
     */
    static void callStartForeground(Service service) {
        AbidingApplication app = (AbidingApplication) service.getApplication();
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O && app.isForeground) {
            String channelId = "radio_player_service_foreground_id";
            String channelTitle = "Abiding Radio";
            NotificationChannel channel = new NotificationChannel(channelId, channelTitle, NotificationManager.IMPORTANCE_LOW);
            channel.setSound(null, null);
            NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.createNotificationChannel(channel);

            service.startForeground(1, new NotificationCompat.Builder(service, channelId).setContentTitle("").setContentText("").build());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Teardown mirrors onCreate: locks, progress loop, binding, receiver and call listener go
        // first. The notification is then detached before the players are released.
        releaseWakeLock();
        handler.removeCallbacks(bufferProgress);
        unbindServices();
        mContext.unregisterReceiver(mConnectivityBroadcastReceiver);
        ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(mPhoneCallListener, PhoneStateListener.LISTEN_NONE);
        playerNotificationManager.setPlayer(null);
        exoplayer.release();
        if (castPlayer != null) {
            castPlayer.release();
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Broadcasts one string extra under the given key on the NOTIFICATION action; the only caller
     * passes STATUS.
     */
    private void sendNotification(String key, String status) {
        Intent intent = new Intent(NOTIFICATION);
        intent.putExtra(key, status);
        sendBroadcast(intent);
    }

    /**
     * An extra-free broadcast, sent after playback has moved to the Cast device.
     */
    private void sendPlaybackPause() {
        Intent intent = new Intent(NOTIFICATION_PAUSE);
        sendBroadcast(intent);
    }

    /**
     * Starts playback of the given <code>station</code>, on the cast device if a cast session is available
     */
    public void startRadioPlayer(Station station) {
        // A paused service ignores start requests, including reconnect restarts, until
        // stopRadioPlayer is called with isPause false.
        if (mIsPaused) {
            return;
        }
        Utils.LogI(TAG, "startRadioPlayer");
        // Clears the previous station, stops ExoPlayer, releases the locks and broadcasts
        // STATUS_STOPPED with IS_PAUSE false before the new station is stored.
        stopRadioPlayer(true, false);
        mCurrentStation = station;

        if (isCastAvailable && castPlayer != null && castPlayer.isCastSessionAvailable()) {
            startCastPlayback();
        } else if (station != null) {
            DefaultDataSource.Factory dataSource = new DefaultDataSource.Factory(this);
            ProgressiveMediaSource audioSource = new ProgressiveMediaSource.Factory(dataSource)
                    .createMediaSource(MediaItem.fromUri(Uri.parse(station.getStream())));
            exoplayer.setMediaSource(audioSource);
            exoplayer.prepare();
            exoplayer.setPlayWhenReady(true);

            // Sent as soon as preparation is requested, before any audio is heard; the real player
            // state follows on NOTIFICATION_BUFFERING.
            Intent broadcastIntent = new Intent(STATUS_PLAYING);
            broadcastIntent.putExtra(CURRENT_STATION, mCurrentStation);
            sendBroadcast(broadcastIntent);
        }
        mIsPaused = false;
        // The locks are taken on the cast path as well.
        startWakeLock();
    }

    /**
     * clearStation decides whether the station is forgotten, and isPause becomes the new
     * mIsPaused. The IS_PAUSE extra is !clearStation, not isPause: a connectivity loss passes
     * (false, mIsPaused) and broadcasts IS_PAUSE true even when the player is not paused.
     */
    public void stopRadioPlayer(boolean clearStation, boolean isPause) {
        Utils.LogI(TAG, "stopRadioPlayer");
        releaseWakeLock();
        if (exoplayer != null) {
            exoplayer.stop();
        }
        if (clearStation) {
            mCurrentStation = null;
        }
        Intent broadcastIntent = new Intent(STATUS_STOPPED);
        broadcastIntent.putExtra("IS_PAUSE", !clearStation);
        sendBroadcast(broadcastIntent);
        mIsPaused = isPause;
    }

    public Station getCurrentStation() {
        return mCurrentStation;
    }

    /**
     * Reflects only local ExoPlayer, so Cast playback and buffering both report false.
     */
    public boolean isPlaying() {
        if (exoplayer != null) {
            return exoplayer.isPlaying();
        }
        return false;
    }

    /**
     * The guard is needed because getMetadata reads the station's fields without a check.
     */
    private void startCastPlayback() {
        if (mCurrentStation == null) {
            return;
        }
        MediaItem mediaItem =
                new MediaItem.Builder()
                        .setUri(Uri.parse(mCurrentStation.getStream()))
                        .setMediaMetadata(getMetadata())
                        .setMimeType("audio/mp4a-latm")
                        .build();
        // The item is set and the Cast player stopped; playWhenReady follows one second later on a
        // fresh Handler bound to the calling thread's looper. Local playback is then stopped and a
        // pause is broadcast.
        castPlayer.setMediaItem(mediaItem);
        castPlayer.stop();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                castPlayer.setPlayWhenReady(true);
            }
        }, 1000);
        exoplayer.stop();
        sendPlaybackPause();
    }

    private class ConnectivityBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(connectivityAction (intent)){
                // Reconnecting restarts the kept station, unless it is paused; losing the network
                // stops it but keeps the station and the pause flag for that restart.
                if (!intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
                    if(mCurrentStation != null)
                        startRadioPlayer(mCurrentStation);
                } else {
                    stopRadioPlayer(false, mIsPaused);
                }
            }
        }

        private boolean connectivityAction(Intent intent) {
            // This action is sent sticky, so registering in onCreate can deliver the current state
            // at once; with no station kept yet, that does nothing.
            return ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction());
        }
    }



    /**
     * Listen to external Phone State
     */
    private class PhoneCallListener extends PhoneStateListener {
        /**
         * Shadows the outer TAG so these log lines carry this listener's name.
         */
        private static final String TAG = "PhoneCallListener";

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            // Ringing and off-hook stop playback but keep the station and the pause flag; an ended
            // call only logs, and nothing here resumes the radio.
            if (state == TelephonyManager.CALL_STATE_RINGING) {
                stopRadioPlayer(false, mIsPaused);
                Utils.LogI(TAG, "Incoming phone call {" + incomingNumber + "}, stop the radio");
            }
            if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                stopRadioPlayer(false, mIsPaused);
                Utils.LogI(TAG, "Phone offhook, stop the radio");
            }
            if (state == TelephonyManager.CALL_STATE_IDLE) {
                Utils.LogI(TAG, "Call end, restart the radio");
            }
        }
    }


    /**
     * Registering may throw, for example when the phone-state permission is missing; the error is
     * only logged and playback then ignores calls.
     */
    private void initReceiver() {
        try {
            mPhoneCallListener = new PhoneCallListener();
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            telephonyManager.listen(mPhoneCallListener, PhoneStateListener.LISTEN_CALL_STATE);
        } catch (Exception e) {
            Utils.LogW(TAG, "Error setup environment. Radio may still playing when phone call happen");
        }
    }

    /**
     * BIND_AUTO_CREATE starts BrariLixService if needed, and mARService is filled in
     * asynchronously once the connection is made.
     */
    private void initServices() {
        mARSConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                mARService = ((BrariLixService.BrariLixBinder) binder).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {

            }
        };
        bindService(new Intent(this, BrariLixService.class), mARSConnection, BIND_AUTO_CREATE);
    }

    /**
     * After onCreate the connection is always set, so the service is unbound once here.
     */
    private void unbindServices() {
        if (mARSConnection != null) {
            unbindService(mARSConnection);
        }
    }

    /**
     * Each lock has its own try, so a failure on the CPU lock does not skip the Wi-Fi lock.
     */
    private void startWakeLock() {
        try {
            if (cpuWakeLock != null) {
                if (cpuWakeLock.isHeld()) cpuWakeLock.release();
                // Held with no timeout while the radio plays; releaseWakeLock lets it go on stop.
                cpuWakeLock.acquire();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (wifiWakeLock != null) {
                if (wifiWakeLock.isHeld()) {
                    wifiWakeLock.release();
                }
                wifiWakeLock.acquire();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Releases only held locks, so a stop without a prior start is harmless.
     */
    private void releaseWakeLock() {
        try {
            if (cpuWakeLock != null && cpuWakeLock.isHeld()) {
                cpuWakeLock.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (wifiWakeLock != null && wifiWakeLock.isHeld()) {
                wifiWakeLock.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Title, description and username of the station fill the Cast metadata; the artwork is the
     * recent image when present, otherwise a fixed URL.
     */
    private MediaMetadata getMetadata() {
        MediaMetadata.Builder builder = new MediaMetadata.Builder();
        builder.setTitle(mCurrentStation.getTitle());
        builder.setArtist(mCurrentStation.getDescription());
        builder.setStation(mCurrentStation.getUsername());
        if (mCurrentRecent != null) {
            if (mCurrentRecent.getImage() != null) {
                builder.setArtworkUri(Uri.parse(mCurrentRecent.getImage()));
            } else {
                builder.setArtworkUri(Uri.parse("https://lh5.ggpht.com/xgf7mGhLNNW-cBcHve5WHfChlqLY7YAAlpiFykKOVtNq3-3Kq5Dr_2LjbMBrqX3EmhI2"));
            }
        } else {
            builder.setArtworkUri(Uri.parse("https://lh5.ggpht.com/xgf7mGhLNNW-cBcHve5WHfChlqLY7YAAlpiFykKOVtNq3-3Kq5Dr_2LjbMBrqX3EmhI2"));
        }
        return builder.build();
    }

    /**
     * Feeds the media notification from the current station, with empty strings when none is kept.
     */
    private class DescriptionAdapter implements PlayerNotificationManager.MediaDescriptionAdapter {
        @Override
        public String getCurrentContentTitle(Player player) {
            if (mCurrentStation != null) {
                return mCurrentStation.getTitle();
            }
            return "";
        }

        @Override
        public String getCurrentContentText(Player player) {
            if (mCurrentStation != null) {
                return mCurrentStation.getDescription();
            }
            return "";
        }

        @Override
        public Bitmap getCurrentLargeIcon(Player player, PlayerNotificationManager.BitmapCallback callback) {
            // Returning the bitmap directly means the callback is never used, and the icon is
            // always the launcher icon.
            return BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        }

        @Nullable
        @Override
        public PendingIntent createCurrentContentIntent(Player player) {
            // Tapping the notification opens StationActivity with the current station in a bundle
            // and the already-playing flag set.
            Context context = RadioPlayerService.this;
            Bundle bundle = new Bundle();
            bundle.putParcelable("station", mCurrentStation);
            Intent intent = new Intent(context, StationActivity.class).putExtra("bundle", bundle)
                    .putExtra(StationActivity.STATUS_ALREADY_PLAYING, true);
            // Request code 0 always names the same PendingIntent; FLAG_UPDATE_CURRENT puts the
            // station playing now into it. Android 12+ requires a mutability flag.
            return PendingIntent.getActivity(context, 0, intent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        }
    }
}
