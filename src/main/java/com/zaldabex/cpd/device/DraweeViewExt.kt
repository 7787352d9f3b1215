/*
 * Loads an image into a SimpleDraweeView through a Fresco controller and, if that load fails,
 * switches the view to a fallback URI.
 */
package com.zaldabex.cpd.device

import com.zaldabex.cpd.helper.FileLogger
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.controller.BaseControllerListener
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.image.ImageInfo
import com.facebook.imagepipeline.request.ImageRequest

/**
 * DraweeView extension
 */

/**
 * Set image for DraweeView with fallback uri
 */
fun SimpleDraweeView.setImageUriOr(uri: String?, fallbackUri: String?) {
    // Passing the current controller lets Fresco reuse it rather than build a fresh one.
    controller = Fresco.newDraweeControllerBuilder()
            .setOldController(controller)
            .setImageRequest(ImageRequest.fromUri(uri))
            .setControllerListener(object : BaseControllerListener<ImageInfo?>() {
                // Ensures the fallback is applied at most once for this controller, even if
                // onFailure fires again.
                private var fallbackApplied = false
                override fun onFailure(id: String?, throwable: Throwable?) {
                    if (!fallbackApplied) {
                        fallbackApplied = true
                        setImageURI(fallbackUri).also {
                            // The check comes first so that the message is built only when file
                            // logging is on.
                            if (FileLogger.isEnabled()) {
                                FileLogger.info("DraweeViewExt", "setting fallback url $fallbackUri")
                            }
                        }
                    }
                }
            })
            .build()
}
