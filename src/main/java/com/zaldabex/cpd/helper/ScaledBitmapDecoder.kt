package com.zaldabex.cpd.helper

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.FileDescriptor
import kotlin.math.max

class ScaledBitmapDecoder(context: Context, private val maxSize: Int = 800) : BitmapLoader(context) {

    override fun decodeBitmap(fd: FileDescriptor): Bitmap? {
        val maxPixels = max(width, height)
        val options = BitmapFactory.Options()
        val ratio = Math.ceil(maxPixels * 1.0 / maxSize)
        // The sample size is the longer side over maxSize, rounded up; the decoder may round it
        // down to a power of two.
        options.inSampleSize = ratio.toInt()
        options.inJustDecodeBounds = false
        return BitmapFactory.decodeFileDescriptor(fd,null,options)
    }
}
