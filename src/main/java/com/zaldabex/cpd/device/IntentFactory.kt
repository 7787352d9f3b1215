/*
 * Builds the two image-picking intents, a generic openable-content chooser and a direct pick from
 * the shared image collection; callers start them for a result and read the returned data uri.
 */
package com.zaldabex.cpd.device

import android.content.Intent
import android.provider.MediaStore

/**
 * Intents for picking images
 */
object IntentFactory {

    /**
     * File chooser for images; the picked file comes back as the result's data uri.
     */
    fun imageChooserIntent(): Intent {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.type = "image/*"
        // A null title lets the system chooser use its own default heading.
        return Intent.createChooser(intent, null)
    }

    /**
     * Picks one image from the album; the result's data is its content uri.
     */
    fun albumIntent(): Intent {
        val intent = Intent(Intent.ACTION_PICK)
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*")
        return intent
    }
}
