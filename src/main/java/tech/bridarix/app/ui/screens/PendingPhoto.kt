/*
 * Pairs a prepared image with the ImageBitmap preview that Compose can draw.
 */
package tech.bridarix.app.ui.screens

import androidx.compose.ui.graphics.ImageBitmap
import tech.bridarix.app.data.images.ImagePrep

class PendingPhoto(
    val prepared: ImagePrep.Prepared,
    val preview: ImageBitmap,
)
