/*
 * Runs CompressConstraints steps on real JPEG files in a temporary folder. The helper run applies
 * each step in order, repeating it until the step reports done. One test checks that a resize
 * returns a JPEG within bounds, turned upright by its orientation tag. The other checks that a
 * size limit is reached, and that a SizeCompress with an unreachable limit gives up after its
 * attempt count.
 */
package app.imagecompress

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.ExifInterface
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.util.Random

@RunWith(RobolectricTestRunner::class)
class CompressConstraintsTest {

    @get:Rule
    val folder = TemporaryFolder()

    private fun run(constraints: CompressConstraints, file: File): File {
        var f = file
        for (step in constraints.getConstraints()) {
            // A step whose isDone never becomes true would loop forever here; the second test
            // depends on maxAttempts to end its loop.
            while (!step.isDone(f)) f = step.compress(f)
        }
        return f
    }

    private fun jpeg(bitmap: Bitmap, quality: Int = 100): File {
        // newFile creates an empty file, which the rule deletes after each test.
        val file = folder.newFile()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, quality, it) }
        return file
    }

    @Test
    fun resizeFitsTurnsAndSavesJpeg() {
        // Left half red, right half blue, stored landscape with an EXIF turn of 90°.
        val source = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888)
        for (x in 0 until 1600) for (y in 0 until 1200) {
            source.setPixel(x, y, if (x < 800) Color.RED else Color.BLUE)
        }
        val file = jpeg(source)
        val exif = ExifInterface(file.absolutePath)
        // Only the metadata says 90°; the stored pixels stay 1600×1200 landscape.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString())
        exif.saveAttributes()

        val result = run(CompressConstraints().apply { addResize() }, file)

        val bytes = result.readBytes()
        // 0xFF 0xD8 is the JPEG start-of-image marker, so the result is still a JPEG.
        assertEquals(0xFF.toByte(), bytes[0])
        assertEquals(0xD8.toByte(), bytes[1])
        val out = BitmapFactory.decodeFile(result.absolutePath)
        // The message shows the actual size on failure. The turned 1200×1600 image scaled by 0.51
        // gives exactly 612×816.
        assertTrue("${out.width}x${out.height}", out.width <= 612 && out.height <= 816)
        // Portrait output shows that the EXIF turn was applied.
        assertTrue(out.height > out.width)
        // Turned clockwise: what was left is now on top.
        val top = out.getPixel(out.width / 2, out.height / 8)
        val bottom = out.getPixel(out.width / 2, out.height * 7 / 8)
        // Loose thresholds allow for JPEG colour loss.
        assertTrue(Color.red(top) > 200 && Color.blue(top) < 60)
        assertTrue(Color.blue(bottom) > 200 && Color.red(bottom) < 60)
    }

    private fun noise(): Bitmap {
        // A fixed seed makes both files in the size test identical.
        val random = Random(7)
        val bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)
        // OR-ing with Color.BLACK sets alpha to 0xFF, so every pixel is opaque; random noise
        // compresses badly, which keeps the JPEG large.
        for (x in 0 until 300) for (y in 0 until 300) bitmap.setPixel(x, y, random.nextInt() or Color.BLACK)
        return bitmap
    }

    @Test
    fun sizeLimitReachesMaxSizeOrStopsAfterMaxAttempts() {
        val file = jpeg(noise())
        val maxSize = file.length() / 2
        val result = run(CompressConstraints().apply { addSizeLimit(maxSize) }, file)
        assertTrue(result.length() <= maxSize)

        // No image gets under a limit of 1, so only maxAttempts can end the loop, after exactly 3
        // passes.
        val step = SizeCompress(1, maxAttempts = 3)
        var f = jpeg(noise())
        var passes = 0
        while (!step.isDone(f)) {
            f = step.compress(f)
            passes++
        }
        assertEquals(3, passes)
        assertTrue(f.length() > 1)
    }
}
