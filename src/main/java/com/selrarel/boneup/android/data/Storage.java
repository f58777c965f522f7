/*
 * Static helpers over the app's internal files directory. "packs" holds one directory per bundle
 * and "tracks" holds track files. The loaders join these paths with a bundle id or key and hand
 * them to LibraryItem, Card, TrackStore and Contributor.
 */
package com.selrarel.boneup.android.data;

import android.content.Context;

import java.io.File;
import java.util.List;

import com.selrarel.boneup.android.util.AppUtils;

public final class Storage {
    public static LibraryItem loadBundle(Context context, String bundleId) throws Exception {
        // A blank bundle id returns null instead of failing, so callers must handle null.
        if (AppUtils.isBlank(bundleId)) {
            return null;
        }
        return LibraryItem.read(new File(getPacksDir(context), bundleId));
    }

    public static File getPacksDir(Context context) {
        // The directory is created on demand, and the result of mkdirs is ignored.
        final File dir = new File(context.getFilesDir(), "packs");
        if (!dir.isDirectory())
            dir.mkdirs();
        return dir;
    }

    public static List<Card> loadCards(Context context, String bundleId, String topicId) throws Exception {
        return Card.loadCards(new File(getPacksDir(context), bundleId), topicId);
    }

    public static TrackStore loadTrackStore(Context context, String key) throws Exception {
        // The key is the track file's name, and a file that does not exist yet loads as an empty
        // store.
        return TrackStore.load(new File(getTracksDir(context), key));
    }

    private static File getTracksDir(Context context) {
        final File dir = new File(context.getFilesDir(), "tracks");
        if (!dir.isDirectory()) {
            dir.mkdirs();
        }
        return dir;
    }

    public static List<Contributor> loadEntries(Context context, String bundleId, String fileName) throws Exception {
        return Contributor.loadPeople(new File(getPacksDir(context), bundleId), fileName);
    }
}
