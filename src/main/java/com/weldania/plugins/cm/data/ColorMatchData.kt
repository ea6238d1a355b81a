package com.weldania.plugins.cm.data

import java.io.Serializable

/**
 * A saved colour match: Base64 source image and layer mask, and per layer its RGB colour and
 * position pair. The lists must be serializable (ArrayList) as the whole object is stored.
 */
class ColorMatchData(
    val imageData: String,
    val maskData: String,
    val layersColor: List<IntArray>,
    val layersPosition: List<IntArray>
) : Serializable
