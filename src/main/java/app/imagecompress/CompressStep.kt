package app.imagecompress

import java.io.File

/**
 * One step of a compression: compress is run again until isDone holds.
 */
interface CompressStep {

    /**
     * Returns the file that the following isDone check looks at.
     */
    fun compress(imageFile: File): File

    /**
     * Decides after each run whether compress runs once more.
     */
    fun isDone(imageFile: File): Boolean
}
