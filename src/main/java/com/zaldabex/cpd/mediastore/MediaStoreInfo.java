/*
 * Holds one media file's name, relative path, MIME type, size in bytes and duration in
 * milliseconds. MediaStoreAbstract reads the package-private fields directly when it builds the
 * MediaStore row.
 */
package com.zaldabex.cpd.mediastore;

/**
 * The media's info
 */
public final class MediaStoreInfo {
    String displayName;
    private String relativePath;
    String mimeType;
    long sizeBytes;
    long durationMillis;

    public MediaStoreInfo(final String mName, final String mRelativePath,
                          final String mMimeType, final long mLengthBytes, final long durationMillis) {
        this.displayName = mName;
        this.relativePath = mRelativePath;
        this.mimeType = mMimeType;
        this.sizeBytes = mLengthBytes;
        this.durationMillis = durationMillis;
    }

    @Override
    public final String toString() {
        // Leaves out durationMillis, so the insert log line does not show it.
        return "MediaStoreInfo{" +
                "mName='" + displayName + '\'' +
                ", mRelativePath='" + relativePath + '\'' +
                ", mMimeType='" + mimeType + '\'' +
                ", mLengthBytes=" + sizeBytes +
                '}';
    }
}
