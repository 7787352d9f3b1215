package com.zaldabex.cpd.mediastore;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;

import com.zaldabex.cpd.helper.FileLogger;
import com.zaldabex.cpd.helper.IOUtils;

/**
 * MediaStore inserter that stores the file path of file URIs in the data column.
 */
final class MediaPreQInserter extends MediaStoreAbstract {
    private static boolean isFileUri(final Uri u) {
        return u.toString().startsWith("file://");
    }

    /**
     * Adds the data column for file URIs.
     *
     * @param values for insert.
     * @param uriIn  media URI.
     */
    @Override
    protected final void addPlatformColumns(final ContentValues values, final Uri uriIn) {
        // Only file URIs get a DATA path. Other URIs have their bytes copied into the new row
        // after the insert.
        if (isFileUri(uriIn)) {
            String path = uriIn.getPath();
            FileLogger.INSTANCE.debug("MediaPreQImpl", "inserting data column: " + path);
            values.put(MediaStore.MediaColumns.DATA, path);
        }
    }

    /**
     * Insert a media file into MediaStore.
     *
     * @param context  Context
     * @param uriIn    of media file.
     * @param uriOut   MediaStore Uri.
     * @param mediaStoreInfo info of media file.
     * @return Uri of the new MediaStore entry, or null on failure.
     */
    @Override
    public final Uri insert(final Context context, final Uri uriIn, final Uri uriOut,
                            final MediaStoreInfo mediaStoreInfo) {
        // The row must exist first, because its returned URI is the target of the copy.
        final Uri outUri = super.insert(context, uriIn, uriOut, mediaStoreInfo);

        if (outUri == null) {
            FileLogger.INSTANCE.warn("MediaPreQImpl", "Failed to insert media: " + uriIn);
            return null;
        }

        // only copy data if input isn't a file.
        if (!isFileUri(uriIn)) {
            try {
                IOUtils.copyUri(context.getContentResolver(), uriIn, outUri);
            } catch (Exception e) {
                FileLogger.INSTANCE.error("MediaPreQImpl", e.getMessage());
                // The empty row is removed, so a failed copy gives the same result as a failed
                // insert.
                context.getContentResolver().delete(outUri, null, null);
                return null;
            }

            FileLogger.INSTANCE.debug("MediaPreQImpl", "inserted: " + outUri);
            return outUri;

        }
        return outUri;
    }

    /**
     * INSTANCE is created when InstanceHolder is first used, not when MediaPreQInserter loads.
     */
    static final class InstanceHolder {
        static final MediaInserter INSTANCE = new MediaPreQInserter();
    }
}
