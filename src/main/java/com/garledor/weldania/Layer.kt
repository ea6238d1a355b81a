/*
 * Holds one layer's mutable settings: a color string, three floats and two flags.
 */
package com.garledor.weldania

data class Layer(
    var color: String = "#FFFFFF",
    var colorDiffValue: Float = 5f,
    var drawWidthValue: Float = 10f,
    var clearWidthValue: Float = 10f,
    var selected: Boolean = false,
    var enable: Boolean = true
)
