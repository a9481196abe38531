/*
 * A one-shot compression step that passes the image through ImageFileUtils' sampled decode within
 * maxWidth and maxHeight, then EXIF rotation, then a save with the given format and quality.
 */
package app.imagecompress

import android.graphics.Bitmap
import imageutil.ImageFileUtils
import java.io.File

class ResizeCompress(
    private val maxWidth: Int,
    private val maxHeight: Int,
    private val format: Bitmap.CompressFormat,
    private val quality: Int
) : CompressStep {

    private var compressed = false

    override fun compress(imageFile: File): File {

        val decodedBitmap = ImageFileUtils.decodeSampled(
            imageFile,
            maxWidth,
            maxHeight
        )

        val rotatedBitmap = ImageFileUtils.rotateByExif(
            imageFile,
            decodedBitmap
        )

        val compressedFile = ImageFileUtils.saveCompressed(
            imageFile,
            rotatedBitmap,
            format,
            quality
        )

        // The flag is set only after the save returns, so a throwing save leaves the step not
        // done; isDone ignores its file argument and reads only this flag.
        this.compressed = true

        return compressedFile
    }

    override fun isDone(imageFile: File): Boolean {
        return compressed
    }
}
