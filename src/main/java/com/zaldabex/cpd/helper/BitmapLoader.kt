/*
 * Opens a content Uri read-only and reads the image's dimensions into width and height with a
 * bounds-only decode. It then passes the same descriptor to the subclass's decodeBitmap.
 */
package com.zaldabex.cpd.helper

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.FileDescriptor

abstract class BitmapLoader(private val context: Context) {
    protected abstract fun decodeBitmap(fd: FileDescriptor): Bitmap?

    protected var width = 0
    protected var height = 0

    fun loadBitmap(uri: Uri): Bitmap? {
        val pfd = context.contentResolver?.openFileDescriptor(uri, "r")
        val fd = pfd?.fileDescriptor
        if (null != fd) {
            // get bitmap size for calculating sample size
            BitmapFactory.Options().run {
                inJustDecodeBounds = true
                BitmapFactory.decodeFileDescriptor(fd, null, this)
                width = outWidth
                height = outHeight
            }
        }
        // use closes the descriptor even if decodeBitmap throws, and a null pfd yields null.
        return pfd.use {
            if (null != fd) {
                decodeBitmap(fd)
            } else null
        }
    }
}
