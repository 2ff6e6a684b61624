package mathutil

object MathUtils {
    /** [value] limited to [min]..[max]; when max < min, min wins. */
    fun clamp(value: Int, min: Int, max: Int): Int = maxOf(min, minOf(value, max))
}
