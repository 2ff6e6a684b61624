package floatutil

object FloatInterpolator {
    /** [base] moved by [fraction] of the way from [start] to [end]; with base == start a plain lerp. */
    fun interpolate(end: Float, start: Float, fraction: Float, base: Float): Float = base + (end - start) * fraction
}
