package com.zaldabex.cpd.mediastore;

import android.content.Context;
import android.net.Uri;

/**
 * Interface for add media files into public Android <code>MediaStore</code>
 */
interface MediaInserter {
    /**
     * Insert a media file into MediaStore
     *
     * @param context  Context
     * @param uriIn    media URI
     * @param uriOut   MediaStore URI
     * @param mediaStoreInfo media's info
     * @return URI of the new media in MediaStore
     */
    Uri insert(final Context context, final Uri uriIn, final Uri uriOut, MediaStoreInfo mediaStoreInfo);

}
