/*
 * Collects independent file and media helpers that share no state: reading video metadata,
 * choosing where to store a file, copying one content Uri into another through file channels, and
 * checking or warming the Fresco bitmap memory cache.
 */
package com.zaldabex.cpd.helper

import android.content.ContentResolver
import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.util.Log
import com.facebook.common.executors.UiThreadImmediateExecutorService
import com.facebook.datasource.BaseDataSubscriber
import com.facebook.datasource.DataSource
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.common.Priority
import com.facebook.imagepipeline.request.ImageRequest
import com.facebook.imagepipeline.request.ImageRequestBuilder
import java.io.Closeable
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.nio.channels.FileChannel

object IOUtils {
    data class VideoInfo(@JvmField val width: Int, @JvmField val height: Int, @JvmField val duration: Long)

    @JvmStatic
    fun getVideoInfo(uri: Uri): VideoInfo {
        val path = File(uri.path).path
        if (FileLogger.isEnabled()) FileLogger.info("IOUtils", "getting video info: "+path)
        val mmr = MediaMetadataRetriever()
        try {
            mmr.setDataSource(path)
            // read video info
            val duration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION).toLongOrNull()
            val width = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH).toIntOrNull()
            val height = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT).toIntOrNull()
            val videoInfo = VideoInfo(width ?: 0, height ?: 0, duration ?: 0)
            if (FileLogger.isEnabled()) FileLogger.info("IOUtils", "succeed to get video info: $videoInfo")
            return videoInfo
        } catch (e: Exception) {
            if (FileLogger.isEnabled()) FileLogger.warn("IOUtils", "failed to get video info: stack ${Log.getStackTraceString(e)}, $uri")
            return VideoInfo(0, 0, 0)
        } finally {
            mmr.release()
        }
    }

    /**
     * Falls back to the app's private files directory when external storage is not mounted.
     * Otherwise it places the file in a CloudPowerDistribution folder under the public Pictures
     * directory, creating that folder first if it is missing.
     */
    fun getStorageFile(context: Context, fileName: String): File {
        if (Environment.getExternalStorageState() != Environment.MEDIA_MOUNTED) {
            return File(context.filesDir, fileName)
        }
        val pictureDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        val dir = File("${pictureDir.path}${File.separator}CloudPowerDistribution")
        if (!dir.exists()) {
            dir.mkdir()
        }
        return File(dir, fileName)
    }

    /**
     * Opens the output for writing before the input for reading, and throws FileNotFoundException
     * if either resolver call returns null. It then copies the input's full size from position 0
     * in one transferTo call. Both channels are closed quietly whether or not the copy succeeds.
     */
    @Throws(Exception::class)
    @JvmStatic
    fun copyUri(contentResolver: ContentResolver, inUri: Uri, outUri: Uri) {
        // Descriptor object for the given output Uri.
        val outDesc: ParcelFileDescriptor? = contentResolver.openFileDescriptor(outUri, "w")
        if (null == outDesc) throw FileNotFoundException("Can NOT open out-uri: $outUri")
        // file descriptor of input file
        val inDesc: ParcelFileDescriptor? = contentResolver.openFileDescriptor(inUri, "r")
        if (null == inDesc) throw FileNotFoundException("Can NOT open in-uri: $inUri")

        val inFd = inDesc.fileDescriptor // input file descriptor
        val outFd = outDesc.fileDescriptor // output file descriptor
        var source: FileChannel? = null
        var destination: FileChannel? = null
        try {
            val fos = FileOutputStream(outFd)
            val fin = FileInputStream(inFd)
            source = fin.channel
            destination = fos.channel
            source!!.transferTo(0, source.size(), destination) // Actual copy call
        } finally {
            closeQuietly(source, destination)
        }
    }

    /**
     * Closes each non-null argument and ignores IOException, so one failed close does not stop the
     * rest.
     */
    private fun closeQuietly(vararg closeables: Closeable?) {
        for (c in closeables) if (c != null) {
            try {
                c.close()
            } catch (e: IOException) { }
        }
    }

    /**
     * Checks only the in-memory bitmap cache, so an image cached only on disk reports false. A
     * null url also gives false.
     */
    fun isCached(url: String?): Boolean {
        if (null == url) return false
        return Fresco.getImagePipeline().isInBitmapMemoryCache(Uri.parse(url))
    }

    /**
     * Starts a high-priority prefetch into the bitmap memory cache and ignores the outcome. The
     * subscriber's callbacks run on the UI thread executor and do nothing.
     */
    fun cacheUrl(url: String?) {
        if (null == url) return
        if (FileLogger.isEnabled()) FileLogger.info("IOUtils", "caching url: $url")
        Fresco.getImagePipeline().prefetchToBitmapCache(ImageRequestBuilder.newBuilderWithSource(Uri.parse(url)).setRequestPriority(Priority.HIGH).build(), null)
            .subscribe(object: BaseDataSubscriber<Void>() {
                override fun onNewResultImpl(dataSource: DataSource<Void>?) {
                }

                override fun onFailureImpl(dataSource: DataSource<Void>?) {
                }

                override fun onCancellation(dataSource: DataSource<Void>?) {
                }

            }, UiThreadImmediateExecutorService.getInstance())
    }
}
