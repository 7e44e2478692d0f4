/*
 * Wraps a DiskLruCache that is opened once in the constructor. If opening fails the field stays
 * null: getBitmap then returns null and putBitmap does nothing, so callers see a miss rather than
 * an error. Reads decode the single value of a snapshot. Writes compress the bitmap into an editor
 * and commit only when compression succeeds.
 */
package com.garvevik.wenkor.common.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.jakewharton.disklrucache.DiskLruCache;
import com.garvevik.wenkor.common.CLog;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Bitmaps on disk, one compressed file per key. Keys must be valid DiskLruCache keys
 * ([a-z0-9_-]{1,64}), such as the MD5 hex that NetHelper passes.
 */
public class DiskLruImageCache {
    private static final String TAG = "DiskLruImageCache";
    /**
     * DiskLruCache discards existing entries when it is opened with a different app version.
     */
    private static final int APP_VERSION = 1;
    /**
     * Each key holds exactly one value, at index 0: the compressed image.
     */
    private static final int VALUE_COUNT = 1;

    private DiskLruCache mDiskCache;
    private Bitmap.CompressFormat mCompressFormat;
    private int mCompressQuality;

    public DiskLruImageCache(Context context, String uniqueName, int diskCacheSize, Bitmap.CompressFormat compressFormat, int quality) {
        mCompressFormat = compressFormat;
        mCompressQuality = quality;
        try {
            // uniqueName may be a whole path (NetHelper passes the APK path); it becomes folders
            // under the app's cache dir.
            File dir = new File(context.getCacheDir(), uniqueName);
            // diskCacheSize is the byte limit; beyond it DiskLruCache evicts the least recently
            // used entries.
            mDiskCache = DiskLruCache.open(dir, APP_VERSION, VALUE_COUNT, diskCacheSize);
        } catch (IOException e) {
            CLog.e(TAG, "open disk cache failed: " + e.getMessage());
        }
    }

    public Bitmap getBitmap(String key) {
        if (mDiskCache == null) {
            return null;
        }
        DiskLruCache.Snapshot snapshot = null;
        try {
            snapshot = mDiskCache.get(key);
            if (snapshot == null) {
                return null;
            }
            InputStream in = snapshot.getInputStream(0);
            // decodeStream returns null for bytes that are not an image. The stream belongs to the
            // snapshot, which the finally block closes after decoding.
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            CLog.e(TAG, "read " + key + " failed: " + e.getMessage());
            return null;
        } finally {
            if (snapshot != null) {
                snapshot.close();
            }
        }
    }

    public void putBitmap(String key, Bitmap data) {
        if (mDiskCache == null) {
            return;
        }
        DiskLruCache.Editor editor = null;
        try {
            editor = mDiskCache.edit(key);
            // null: another edit of this key is in progress.
            if (editor == null) {
                return;
            }
            OutputStream out = new BufferedOutputStream(editor.newOutputStream(0));
            boolean ok = data.compress(mCompressFormat, mCompressQuality, out);
            // The stream is closed before commit so the buffered bytes reach the file.
            out.close();
            if (ok) {
                editor.commit();
                // Flushing after each commit writes the journal at once, so the new entry is
                // recorded even if the process ends soon after.
                mDiskCache.flush();
            } else {
                // A failed compress aborts, so a partial file never becomes the entry.
                editor.abort();
            }
        } catch (IOException e) {
            CLog.e(TAG, "write " + key + " failed: " + e.getMessage());
            // Aborting releases the key so later edits can open it; an error while aborting is
            // ignored.
            try {
                if (editor != null) {
                    editor.abort();
                }
            } catch (IOException ignored) {
            }
        }
    }
}
