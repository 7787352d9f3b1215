package com.zaldabex.cpd.mediastore;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;

/**
 * Helper for add media files into public Android <code>MediaStore</code>
 */
public final class MediaStoreHelper {
    private static Lock lock = new Lock();


    public static Uri insertImage(final Context context, final File file,
                                  final String format) {
        final String path = null;

        String subDir = null;
        if (!TextUtils.isEmpty(path)) {
            subDir = Environment.DIRECTORY_PICTURES + File.separator + path;
        }

        // The MIME type is always image/jpeg and the duration 0, so the video branch of
        // MediaStoreAbstract never runs for images.
        final MediaStoreInfo mi = new MediaStoreInfo(file.getName(),
                subDir, "image/" + "jpeg",
                file.length(), 0L);

        final Uri uri = Uri.parse("file://" + file.getPath());
        return insertMedia(context, uri, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mi);
    }

    public static Uri insertVideo(final Context context, final File file, final String format, long durationMillis) {
        final String path = null;

        String subDir = null;
        if (!TextUtils.isEmpty(path)) {
            subDir = Environment.DIRECTORY_PICTURES + File.separator + path;
        }

        final MediaStoreInfo mi = new MediaStoreInfo(file.getName(),
                subDir, "video/" + "mp4",
                file.length(), durationMillis);

        final Uri uri = Uri.parse("file://" + file.getPath());
        return insertMedia(context, uri, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, mi);
    }

    private static Uri insertMedia(final Context context, final Uri uriIn, final Uri uriOut, final MediaStoreInfo mi) {
        // The holder class creates the single inserter on first use through the JVM's lazy class
        // initialisation.
        return MediaPreQInserter.InstanceHolder.INSTANCE.insert(context, uriIn, uriOut, mi);
    }
}
