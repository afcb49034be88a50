package androidx.media;

import android.support.v4.media.MediaBrowserCompat;

import java.util.List;

/** Catches what onLoadChildren sends, as MediaBrowserServiceCompat would hand it to a client. */
public class ChildrenResult extends MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> {
    public List<MediaBrowserCompat.MediaItem> items;

    public ChildrenResult() {
        super("test");
    }

    @Override
    void onResultSent(List<MediaBrowserCompat.MediaItem> result) {
        items = result;
    }
}
