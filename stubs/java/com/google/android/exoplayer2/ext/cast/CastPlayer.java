/*
 * Stand-in for ExoPlayer's cast extension (com.google.android.exoplayer:extension-cast), which no
 * registry here serves: only the members the app calls, handing on to the Cast framework's session
 * manager and the current session's RemoteMediaClient.
 */
package com.google.android.exoplayer2.ext.cast;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.images.WebImage;

/** Plays one media item on the cast device of the current cast session. */
public final class CastPlayer {
    private final SessionManager sessionManager;
    private SessionAvailabilityListener availabilityListener;
    private RemoteMediaClient remoteMediaClient;
    private MediaItem mediaItem;
    private boolean loaded;

    private final SessionManagerListener<CastSession> sessionListener = new SessionManagerListener<CastSession>() {
        @Override
        public void onSessionStarted(CastSession session, String sessionId) {
            setSession(session);
        }

        @Override
        public void onSessionResumed(CastSession session, boolean wasSuspended) {
            setSession(session);
        }

        @Override
        public void onSessionEnded(CastSession session, int error) {
            setSession(null);
        }

        @Override
        public void onSessionSuspended(CastSession session, int reason) {
            setSession(null);
        }

        @Override
        public void onSessionStarting(CastSession session) {
        }

        @Override
        public void onSessionStartFailed(CastSession session, int error) {
        }

        @Override
        public void onSessionEnding(CastSession session) {
        }

        @Override
        public void onSessionResuming(CastSession session, String sessionId) {
        }

        @Override
        public void onSessionResumeFailed(CastSession session, int error) {
        }
    };

    public CastPlayer(CastContext castContext) {
        sessionManager = castContext.getSessionManager();
        sessionManager.addSessionManagerListener(sessionListener, CastSession.class);
        CastSession session = sessionManager.getCurrentCastSession();
        remoteMediaClient = session != null ? session.getRemoteMediaClient() : null;
    }

    private void setSession(CastSession session) {
        remoteMediaClient = session != null ? session.getRemoteMediaClient() : null;
        loaded = false;
        if (availabilityListener == null) return;
        if (remoteMediaClient != null) {
            availabilityListener.onCastSessionAvailable();
        } else {
            availabilityListener.onCastSessionUnavailable();
        }
    }

    public void setSessionAvailabilityListener(SessionAvailabilityListener listener) {
        availabilityListener = listener;
    }

    public boolean isCastSessionAvailable() {
        return remoteMediaClient != null;
    }

    /** Takes the item; the cast device loads it when playback is asked for. */
    public void setMediaItem(MediaItem item) {
        mediaItem = item;
        loaded = false;
    }

    public void stop() {
        if (remoteMediaClient != null && loaded) remoteMediaClient.stop();
        loaded = false;
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (remoteMediaClient == null || mediaItem == null) return;
        if (!playWhenReady) {
            remoteMediaClient.pause();
        } else if (loaded) {
            remoteMediaClient.play();
        } else {
            MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MUSIC_TRACK);
            com.google.android.exoplayer2.MediaMetadata item = mediaItem.mediaMetadata;
            if (item.title != null) metadata.putString(MediaMetadata.KEY_TITLE, item.title.toString());
            if (item.artist != null) metadata.putString(MediaMetadata.KEY_ARTIST, item.artist.toString());
            if (item.artworkUri != null) metadata.addImage(new WebImage(item.artworkUri));
            MediaInfo info = new MediaInfo.Builder(mediaItem.localConfiguration.uri.toString())
                    .setStreamType(MediaInfo.STREAM_TYPE_LIVE)
                    .setContentType(mediaItem.localConfiguration.mimeType)
                    .setMetadata(metadata)
                    .build();
            // The cast device gets the item here, on the first play request; ExoPlayer's
            // CastPlayer instead loads items onto the RemoteMediaClient when they are set, and its
            // setPlayWhenReady only plays or pauses.
            remoteMediaClient.load(new MediaLoadRequestData.Builder().setMediaInfo(info).setAutoplay(true).build());
            loaded = true;
        }
    }

    public void release() {
        sessionManager.removeSessionManagerListener(sessionListener, CastSession.class);
        remoteMediaClient = null;
    }
}
