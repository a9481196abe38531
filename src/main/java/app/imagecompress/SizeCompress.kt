/*
 * A repeatable step that fully decodes the image and re-saves it at a lower quality on each call,
 * until the file fits maxSize or maxAttempts calls have run.
 */
package app.imagecompress

import imageutil.ImageFileUtils
import java.io.File

class SizeCompress(
    private val maxSize: Long,
    private val step: Int = 10,
    private val maxAttempts: Int = 10,
    private val minQuality : Int = 10
) : CompressStep {

    private var attempts = 0

    override fun compress(imageFile: File): File {
        // Quality is 100 minus attempts times step, floored at minQuality; with the defaults, call
        // 1 gives 90, call 9 gives 10, and call 10 stays at 10.
        attempts++

        val quality = (100 - attempts * step).takeIf { it >= minQuality }
            ?: minQuality

        val bitmap = ImageFileUtils.decodeFull(imageFile)

        return ImageFileUtils.saveCompressed(
            imageFile,
            bitmap,
            quality = quality
        )
    }

    override fun isDone(imageFile: File): Boolean {
        return imageFile.length() <= maxSize || attempts >= maxAttempts
    }
}
