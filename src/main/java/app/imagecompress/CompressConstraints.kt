/*
 * Collects compression steps in the order they are added; getConstraints returns the live backing
 * list.
 */
package app.imagecompress

class CompressConstraints {

    private val constraints = mutableListOf<CompressStep>()

    fun addConstraint(constraint: CompressStep) {
        constraints.add(constraint)
    }

    fun getConstraints(): List<CompressStep> {
        return constraints
    }
}
