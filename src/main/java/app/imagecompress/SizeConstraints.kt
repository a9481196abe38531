/*
 * Registers a SizeCompress step, keeping minQuality at its default of 10.
 */
package app.imagecompress

fun CompressConstraints.addSizeLimit(maxSize: Long, step: Int = 10, maxAttempts: Int = 10) {
    addConstraint(
        SizeCompress(maxSize, step, maxAttempts)
    )
}
