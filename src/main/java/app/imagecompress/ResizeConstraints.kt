/*
 * Registers a ResizeCompress step, defaulting to 612 by 816 bounds, JPEG format and quality 80.
 */
package app.imagecompress

import android.graphics.Bitmap

fun CompressConstraints.addResize(
    maxWidth: Int = 612,
    maxHeight: Int = 816,
    format: Bitmap.CompressFormat = Bitmap.CompressFormat.JPEG,
    quality: Int = 80
) {
    addConstraint(
        ResizeCompress(maxWidth, maxHeight, format, quality)
    )
}
