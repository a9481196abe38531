/*
 * Loads, turns and rewrites image files as Bitmaps. decodeSampled reads the bounds first, decodes
 * at a reduced power-of-two sample, then scales the result to fit. rotateByExif turns a decoded
 * bitmap by the file's orientation tag. saveCompressed writes over the file, so the tag must be
 * read before saving, while the old bytes are still there.
 */
package imageutil

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import java.io.File
import java.io.FileOutputStream

object ImageFileUtils {

    /**
     * Decodes with the largest power-of-two sample that keeps the image at least maxWidth×maxHeight,
     * then scales it down to fit within them.
     */
    fun decodeSampled(imageFile: File, maxWidth: Int, maxHeight: Int): Bitmap {
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        // With inJustDecodeBounds set, this call only fills outWidth and outHeight, which the loop
        // below reads.
        BitmapFactory.decodeFile(imageFile.absolutePath, options)

        var sampleSize = 1
        // Example: 3000×2000 with max 1000×1000 doubles to 2, because 1500×1000 still fits, then
        // stops at 4, because 750 < 1000; the file decodes at about 1500×1000.
        while (options.outWidth / (sampleSize * 2) >= maxWidth && options.outHeight / (sampleSize * 2) >= maxHeight) {
            sampleSize *= 2
        }
        options.inJustDecodeBounds = false
        options.inSampleSize = sampleSize
        val bitmap = BitmapFactory.decodeFile(imageFile.absolutePath, options)

        // Continuing the example, scale = min(1000/1500, 1000/1000) ≈ 0.667, giving 1000×666.
        val scale = minOf(maxWidth.toFloat() / bitmap.width, maxHeight.toFloat() / bitmap.height)
        // A bitmap already within bounds is returned as decoded and is never enlarged.
        if (scale >= 1f) return bitmap
        val scaled = Bitmap.createScaledBitmap(
            bitmap,
            maxOf(1, (bitmap.width * scale).toInt()),
            maxOf(1, (bitmap.height * scale).toInt()),
            true
        )
        // The sampled intermediate is freed because the caller receives only the scaled copy.
        bitmap.recycle()
        return scaled
    }

    fun rotateByExif(imageFile: File, bitmap: Bitmap): Bitmap {
        val degrees = when (ExifInterface(imageFile.absolutePath).getAttributeInt(
            ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL
        )) {
            // Flip and transpose orientations fall into else and return the input unchanged.
            ExifInterface.ORIENTATION_ROTATE_90 -> 90f
            ExifInterface.ORIENTATION_ROTATE_180 -> 180f
            ExifInterface.ORIENTATION_ROTATE_270 -> 270f
            else -> return bitmap
        }
        val matrix = Matrix()
        matrix.postRotate(degrees)
        // A 90° or 270° turn swaps width and height, so 1600×1200 becomes 1200×1600; the input
        // bitmap is left to the caller.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    /**
     * Overwrites imageFile with the bitmap; the EXIF data goes with the old bytes.
     */
    fun saveCompressed(
        imageFile: File,
        bitmap: Bitmap,
        format: Bitmap.CompressFormat = Bitmap.CompressFormat.JPEG,
        quality: Int = 100
    ): File {
        // use closes the stream even if compress throws; PNG ignores quality.
        FileOutputStream(imageFile).use { bitmap.compress(format, quality, it) }
        return imageFile
    }

    fun decodeFull(imageFile: File): Bitmap {
        // Full resolution, with no sampling or scaling.
        return BitmapFactory.decodeFile(imageFile.absolutePath)
    }
}
