/*
 * Euclidean distance, e.g. (0,0) to (3,4) gives 5, and generic clamping, e.g. clamp(7, 0, 3)
 * returns 3.
 */
package com.zaldabex.cpd.helper

import kotlin.math.pow
import kotlin.math.sqrt

object MathUtils {
    fun distance(x1: Float, y1: Float, x2: Float, y2: Float): Float {
        return sqrt((x1 - x2).toDouble().pow(2) + (y1 - y2).toDouble().pow(2)).toFloat()
    }

    fun <T : Comparable<T>> clamp(value: T, min: T, max: T): T {
        if (value < min) return min
        if (value > max) return max
        return value
    }
}
