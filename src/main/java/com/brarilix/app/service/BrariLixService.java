/*
 * Listens for the player's playing and stopped broadcasts; each one cancels the pending refresh,
 * and a playing one with a known station restarts it. The refresh runnable runs on the main-thread
 * handler, hands the fetch to a single background thread and reschedules itself, so reads never
 * overlap. A finished read swaps in the new list on the main thread and broadcasts NOTIFICATION
 * with STATUS set to DONE. Screens then pull the data through the binder's service via
 * getCurrentPlaying and getRecentList.
 */
package com.brarilix.app.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import androidx.annotation.Nullable;

import com.brarilix.app.model.Recent;
import com.brarilix.app.model.Station;
import com.brarilix.app.util.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Now playing: reads the recent-tracks feed of the station that plays, when it starts and every
 * 30 seconds while it plays, and tells the screens through the NOTIFICATION broadcast.
 */
public class BrariLixService extends Service {
    private static final String TAG = "BrariLixService";
    public static final String NOTIFICATION = "net.secondswipe.brarilix.abidingradioservice.intent.notification.json";
    public static final String STATUS = "STATUS";
    public static final String STATUS_DONE = "DONE";
    /**
     * 30 000 ms.
     */
    private static final long REFRESH_INTERVAL = 30 * 1000;
    private final BrariLixBinder mBinder = new BrariLixBinder();
    /**
     * Tied to the looper of the thread that creates the service, the main one, so list swaps and
     * broadcasts happen there.
     */
    private final Handler handler = new Handler();
    /**
     * One thread, so a slow read delays the next one rather than running beside it.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private BroadcastReceiver mPlayerReceiver;
    private Station mCurrentStation;
    private List<Recent> mRecentList = new ArrayList<>();

    /**
     * Reads the feed off the main thread, then again after the interval, until the station stops.
     */
    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            // Read on the main thread when the cycle fires, so the background read uses that
            // station even if a broadcast replaces it meanwhile.
            final Station station = mCurrentStation;
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    readRecentList(station);
                }
            });
            // Rescheduled whether or not the read has finished; only removeCallbacks in the
            // receiver or onDestroy ends the cycle.
            handler.postDelayed(this, REFRESH_INTERVAL);
        }
    };

    public class BrariLixBinder extends Binder {
        public BrariLixService getService() {
            return BrariLixService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mPlayerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Cancelling first means a second playing broadcast never leaves two refresh
                // cycles running.
                handler.removeCallbacks(refresh);
                if (RadioPlayerService.STATUS_PLAYING.equals(intent.getAction())) {
                    Station station = intent.getParcelableExtra(RadioPlayerService.CURRENT_STATION);
                    // A playing broadcast without a station keeps refreshing the last one known.
                    if (station != null) mCurrentStation = station;
                    if (mCurrentStation != null) handler.post(refresh);
                }
            }
        };
        IntentFilter filter = new IntentFilter(RadioPlayerService.STATUS_PLAYING);
        filter.addAction(RadioPlayerService.STATUS_STOPPED);
        registerReceiver(mPlayerReceiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY: if the system kills the service, it is not recreated.
        RadioPlayerService.callStartForeground(this);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Callbacks are removed before unregistering so no refresh is posted afterwards;
        // shutdownNow drops queued reads and interrupts a running one.
        handler.removeCallbacks(refresh);
        unregisterReceiver(mPlayerReceiver);
        executor.shutdownNow();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * The track playing now, the first of the feed; null before the first read.
     */
    public Recent getCurrentPlaying() {
        return mRecentList.isEmpty() ? null : mRecentList.get(0);
    }

    /**
     * The feed's tracks, newest first.
     */
    public List<Recent> getRecentList() {
        return mRecentList;
    }

    /**
     * GET scheme://host:port/recent.json of the station's stream. A failed read keeps the list
     * and sends nothing.
     */
    private void readRecentList(Station station) {
        try {
            URL stream = new URL(station.getStream());
            URL feed = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/recent.json");
            HttpURLConnection connection = (HttpURLConnection) feed.openConnection();
            // Ten seconds each for connecting and reading, well inside the 30 s interval.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                // Copies until read returns -1 at the end of the stream.
                for (int n; (n = in.read(buffer)) > 0; ) body.write(buffer, 0, n);
            } finally {
                connection.disconnect();
            }
            // The body must be a JSON array of objects; anything else throws and lands in the
            // catch below.
            JSONArray tracks = new JSONArray(body.toString("UTF-8"));
            final List<Recent> recents = new ArrayList<>();
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                // For a missing key, optString yields an empty string rather than throwing; each
                // value then passes through Utils.stripHtml.
                recents.add(new Recent(Utils.stripHtml(track.optString("title")),
                        Utils.stripHtml(track.optString("artist")),
                        Utils.stripHtml(track.optString("album")),
                        Utils.stripHtml(track.optString("image"))));
            }
            // The list is replaced, not mutated, on the main thread, so readers there see either
            // the old list or the whole new one.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    mRecentList = recents;
                    Intent intent = new Intent(NOTIFICATION);
                    intent.putExtra(STATUS, STATUS_DONE);
                    sendBroadcast(intent);
                }
            });
        } catch (Exception e) {
            Utils.LogW(TAG, "Recent tracks not read: " + e);
        }
    }
}
