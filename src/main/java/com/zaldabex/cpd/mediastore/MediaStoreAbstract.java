/*
 * Builds one MediaStore row from a MediaStoreInfo and inserts it at the given collection URI
 * through the ContentResolver. Name, MIME type, size and timestamps are always set. For video MIME
 * types, duration and resolution are added when known. Each subclass then adds its own columns
 * through addPlatformColumns just before the insert, and the resolver's result is returned
 * unchanged.
 */
package com.zaldabex.cpd.mediastore;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;

import com.zaldabex.cpd.helper.FileLogger;
import com.zaldabex.cpd.helper.IOUtils;

import java.util.Locale;

abstract class MediaStoreAbstract implements MediaInserter {
    @Override
    @SuppressLint("DefaultLocale")
    public Uri insert(Context context, Uri uriIn, Uri uriOut, MediaStoreInfo mediaStoreInfo) {
        final String TAG = "MediaStoreAbstract";

        FileLogger.INSTANCE.debug(TAG, String.format(Locale.ENGLISH,
                "Insert image, in-uri: %s, info: %s", uriIn, mediaStoreInfo.toString()));

        final ContentResolver resolver = context.getContentResolver();
        final ContentValues values = new ContentValues();

        values.put(MediaStore.MediaColumns.DISPLAY_NAME, mediaStoreInfo.displayName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mediaStoreInfo.mimeType);
        values.put(MediaStore.MediaColumns.SIZE, mediaStoreInfo.sizeBytes);
        // DATE_TAKEN is stored in milliseconds but DATE_ADDED in seconds, hence the division by
        // 1000.
        values.put(MediaStore.MediaColumns.DATE_TAKEN, System.currentTimeMillis());
        values.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);


        // mimeType must not be null here, or startsWith throws a NullPointerException.
        if (mediaStoreInfo.mimeType.startsWith("video")) {
            final IOUtils.VideoInfo videoInfo = IOUtils.getVideoInfo(uriIn);
            // The duration read from the file wins; the caller's durationMillis is only a
            // fallback, and with both zero no DURATION column is written.
            if(videoInfo.duration != 0) {
                values.put(MediaStore.Video.Media.DURATION, videoInfo.duration);
            }
            else if(mediaStoreInfo.durationMillis != 0) {
                values.put(MediaStore.Video.Media.DURATION, mediaStoreInfo.durationMillis);
            }

            // Both sides must be nonzero, so a width of 1920 and a height of 1080 gives
            // "1920x1080".
            if(videoInfo.height != 0 && videoInfo.width != 0) {
                values.put(MediaStore.Video.Media.RESOLUTION,
                        String.format("%dx%d",videoInfo.width, videoInfo.height));
            }
        }

        // Runs after the common columns, so a subclass can add columns or overwrite them.
        addPlatformColumns(values, uriIn);
        // ContentResolver.insert can return null; MediaPreQInserter treats that as failure.
        return resolver.insert(uriOut, values);
    }

    protected abstract void addPlatformColumns(final ContentValues values, final Uri uriIn);
}
