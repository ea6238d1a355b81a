/*
 * Converts colors and Mats between Android and OpenCV forms, and works out which pixels a line or
 * a filled circle covers. Colors become OpenCV-scaled HSV triples. Mats become flat row-major byte
 * or short arrays, and the applyColor and clearColor pairs edit the flat H, S and V arrays at one
 * index. calcCircle passes its points through pointToMatValuesIndex, which treats coordinates as
 * 1-based. createMask and previewIndexToMaskIndex deal with a mask that is one pixel larger than
 * the preview on every side.
 */
package com.garledor.weldania

import android.graphics.Color
import android.util.Log
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.Scalar

object OpenCVHelper {
    public fun colorToHsv(color: Int): IntArray {

        var hsv = FloatArray(3)

        // Android fills hue in 0..360 and saturation and value in 0..1, so the next lines rescale
        // them; for example, pure blue gives 240, 1, 1 and becomes 120, 255, 255.
        Color.colorToHSV(color, hsv)
        // OpenCV 的 H 范围是 0..180，S、V 范围是 0..255
        hsv[0] = hsv[0] / 360 * 180
        hsv[1] = hsv[1] * 255
        hsv[2] = hsv[2] * 255

        // toInt truncates rather than rounds, so a hue of 359 becomes 179.5 and is stored as 179.
        return intArrayOf(hsv[0].toInt(), hsv[1].toInt(), hsv[2].toInt())
    }

    /**
     * Converts each color in order; an empty array yields an empty list.
     */
    public fun colorToHsv(colors: IntArray): MutableList<IntArray> {

        var result = mutableListOf<IntArray>()

        for (color in colors) {
            result.add(colorToHsv(color))
        }

        return result

    }

    /**
     * Makes the mask two pixels taller and wider than the source, the size OpenCV's floodFill
     * requires for its mask. It is zeroed so no pixel starts marked, and previewIndexToMaskIndex
     * accounts for the one-pixel border.
     */
    public fun createMask(srcMat: Mat, type: Int = CvType.CV_8U): Mat {
        return Mat(srcMat.rows() + 2, srcMat.cols() + 2, type).setTo(Scalar(0.0))
    }

    fun matToByteArray(mat: Mat): ByteArray? {
        if (mat.channels() == 3) {
            // Cloning keeps convertTo from changing the caller's Mat; the conversion saturates
            // values into 0..255.
            val data =
                mat.clone()
            data.convertTo(data, CvType.CV_8UC3)
            // There is one byte per channel per pixel, so a 4x5 three-channel Mat gives 60. get(0,
            // 0, ...) fills the array row by row, with channels interleaved.
            val matSize = (data.total() * data.channels()).toInt()
            val temp = ByteArray(matSize)
            data[0, 0, temp]
            Log.d("deep", "matToByteArray: $matSize")
            return temp
        } else if (mat.channels() == 1) {
            var data =
                mat.clone()
            data.convertTo(data, CvType.CV_8U)
            val matSize = (data.total() * data.channels()).toInt()
            val temp = ByteArray(matSize)
            data[0, 0, temp]
            Log.d("deep", "matToByteArray: $matSize")
            return temp
        }
        // Any other channel count, such as four, yields null.
        return null

    }

    /**
     * Works like matToByteArray but with 16-bit values. Kotlin's Short is signed, so values above
     * 32767 read back as negative.
     */
    fun matToShortArray(mat: Mat): ShortArray? {
        if (mat.channels() == 3) {
            val data =
                mat.clone()
            data.convertTo(data, CvType.CV_16UC3)
            val matSize = (data.total() * data.channels()).toInt()
            val temp = ShortArray(matSize)
            data[0, 0, temp]
            Log.d("deep", "matToShortArray: $matSize")
            return temp
        } else if (mat.channels() == 1) {
            val data =
                mat.clone()
            data.convertTo(data, CvType.CV_16U)
            val matSize = (data.total() * data.channels()).toInt()
            val temp = ShortArray(matSize)
            data[0, 0, temp]
            Log.d("deep", "matToShortArray: $matSize")
            return temp
        }
        return null

    }

    /**
     * Logs how often each value occurs. Bytes are signed, so 200 is counted as -56. A type other
     * than CV_8U or CV_16U logs nothing, and a Mat without 1 or 3 channels logs an empty map.
     */
    fun printMatValue(mat: Mat, tag: String, type: Int) {
        if (type == CvType.CV_8U) {
            var valueMap = mutableMapOf<Byte, Int>()
            matToByteArray(mat)?.forEach {
                if (valueMap.get(it) == null) {
                    valueMap.put(it, 1)
                } else {
                    valueMap.put(it, valueMap.get(it)!! + 1)
                }
            }
            Log.d("deep", "printMatValue: $tag: ${valueMap}")
        } else if (type == CvType.CV_16U) {
            var valueMap = mutableMapOf<Short, Int>()
            matToShortArray(mat)?.forEach {
                if (valueMap.get(it) == null) {
                    valueMap.put(it, 1)
                } else {
                    valueMap.put(it, valueMap.get(it)!! + 1)
                }
            }
            Log.d("deep", "printMatValue: $tag: ${valueMap}")
        }

    }

    /**
     * The 0 and 1 weights make H and S take the target color while V keeps the pixel's own
     * brightness, so the hue changes but the shading stays. Values up to 255 are stored as their
     * low byte: S 255 becomes -1, which is 0xFF when read as an unsigned pixel.
     */
    fun applyColor(
        hValues: ByteArray,
        sValues: ByteArray,
        vValues: ByteArray,
        hsv: IntArray,
        index: Int
    ) {
        hValues[index] = (hValues[index] * 0f + hsv[0] * 1f).toInt().toByte()
        sValues[index] = (sValues[index] * 0f + hsv[1] * 1f).toInt().toByte()
        vValues[index] = (vValues[index] * 1f + hsv[2] * 0f).toInt().toByte()
    }

    /**
     * Uses the same weighting as the overload above, but writes into hsvValues (0 = H, 1 = S, 2 =
     * V). The source arrays stay unchanged, so clearColor can restore from them later.
     */
    fun applyColor(
        hsvValues: MutableList<ByteArray>,
        hValues: ByteArray,
        sValues: ByteArray,
        vValues: ByteArray,
        hsv: IntArray,
        index: Int
    ) {
        hsvValues[0][index] = (hValues[index] * 0f + hsv[0] * 1f).toInt().toByte()
        hsvValues[1][index] = (sValues[index] * 0f + hsv[1] * 1f).toInt().toByte()
        hsvValues[2][index] = (vValues[index] * 1f + hsv[2] * 0f).toInt().toByte()
    }

    /**
     * Copies the source H, S and V at index back into hsvValues, undoing applyColor for that
     * pixel.
     */
    fun clearColor(hsvValues: MutableList<ByteArray>, hValues: ByteArray, sValues: ByteArray, vValues: ByteArray, index: Int) {
        hsvValues[0][index] = (hValues[index] * 1).toByte()
        hsvValues[1][index] = (sValues[index] * 1).toByte()
        hsvValues[2][index] = (vValues[index] * 1).toByte()
    }

    /**
     * Walks a Bresenham line that includes both endpoints and returns a single point when they are
     * equal. For (0,0) to (3,1): dx is 3, dy is 1 and err starts at 2, and the steps give (0,0),
     * (1,0), (2,1), (3,1).
     */
    fun calcInLinePoint(x0: Int, y0: Int, x1: Int, y1: Int): List<IntArray> {

        // bresenham 画线算法，返回从起点到终点经过的所有点
        val dx = Math.abs(x1 - x0)
        val dy = Math.abs(y1 - y0)

        val xStep = if (x0 < x1) 1 else -1
        val yStep = if (y0 < y1) 1 else -1

        var lineX = x0
        var lineY = y0

        var errValue = dx - dy

        var resultList = mutableListOf<IntArray>()

        while (true) {
            resultList.add(intArrayOf(lineX, lineY))
            if (lineX == x1 && lineY == y1) {
                break;
            }
            var e2 = 2 * errValue
            // Both tests can pass in one iteration, which makes a diagonal step that moves x and y
            // together.
            if (e2 > -1 * dy) {
                errValue = errValue - dy
                lineX += xStep
            }
            if (e2 < dx) {
                errValue = errValue + dx
                lineY += yStep
            }

        }


        return resultList;

    }

    //        bresenham 画圆算法
//        半径 R
//                误差 VALUE
//        VALUE = 3-2R
//        VALUE < 0 时 VALUE = VALUE+4x+6
//        否则 VALUE = VALUE+4(x-R)+10，同时 R 减一
    fun calcCircle(xc: Int, yc: Int, r: Int, isFill: Boolean, mat: Mat): IntArray {
        var radius = r

        // Sets the decision value to 3 - 2r, as in the comment above; r = 2 gives -1.
        var d = 3 - (r shl 1)

        // Holds flat indices from pointToMatValuesIndex. Off-Mat points are dropped, and an index
        // can repeat; for example, when i is 0, xc + i and xc - i coincide.
        val resultPoints = mutableListOf<Int>()
        var indexInMat: Int?

        if (isFill) {
            var i = 0
            // Walks one octant: i grows from 0 while radius shrinks, and each j from i up to the
            // current radius adds points mirrored into all eight octants. A radius of 0 or less
            // adds nothing.
            while (i < radius) {
                for (j in i until radius) {
                    var a = xc + i
                    var b = xc - i
                    var c = xc + j
                    // This local d shadows the decision value; the check after the inner loop
                    // reads the outer d.
                    var d = xc - j
                    var e = yc + j
                    var f = yc - j
                    var g = yc + i
                    var h = yc - i

                    indexInMat = pointToMatValuesIndex(a, e, mat)
                    if (indexInMat != null) {
                        resultPoints.add(indexInMat)
                    }
                    indexInMat = pointToMatValuesIndex(b, e, mat)
                    if (indexInMat != null) {
                        resultPoints.add(indexInMat)
                    }
                    indexInMat = pointToMatValuesIndex(a, f, mat)
                    if (indexInMat != null) {
                        resultPoints.add(indexInMat)
                    }
                    indexInMat = pointToMatValuesIndex(b, f, mat)
                    if (indexInMat != null) {
                        resultPoints.add(indexInMat)
                    }
                    indexInMat = pointToMatValuesIndex(c, g, mat)
                    if (indexInMat != null) {
                        resultPoints.add(indexInMat)
                    }
                    indexInMat = pointToMatValuesIndex(d, g, mat)
                    if (indexInMat != null) {
                        resultPoints.add(indexInMat)
                    }
                    indexInMat = pointToMatValuesIndex(c, h, mat)
                    if (indexInMat != null) {
                        resultPoints.add(indexInMat)
                    }
                    indexInMat = pointToMatValuesIndex(d, h, mat)
                    if (indexInMat != null) {
                        resultPoints.add(indexInMat)
                    }

                }
                // shl 2 multiplies by 4. With r = 2, d goes from -1 to 5 at i = 0. At i = 1, d is
                // at least 0, so it gains (1 - 2) * 4 + 10 = 6 to reach 11, and radius drops to 1,
                // which ends the loop.
                if (d < 0) { // Set the next square for the midpoint point to be dx
                    d += ((i shl 2) + 6)
                } else { // Set the next square for the midpoint point not to be dx
                    d += ((i - radius) shl 2) + 10
                    radius--
                }
                i++
            }
        } else {
            var i = 0
            while (i < radius) {
                draw_circle(xc, yc, i, radius)
                if (d < 0) { // Set the next square for the midpoint point to be dx
                    d += ((i shl 2) + 6)
                } else { // Set the next square for the midpoint point not to be dx
                    d += ((i - radius) shl 2) + 10
                    radius--
                }
                i++
            }

        }

        return resultPoints.toIntArray()
    }


    /**
     * Computes the eight points mirrored from (x, y) around the centre and only logs them.
     */
    fun draw_circle(xc: Int, yc: Int, x: Int, y: Int) {

        var x1 = xc + x;
        var y1 = yc + y;
        var x2 = xc - x;
        var y2 = yc - y;

        var x3 = xc + y;
        var y3 = yc + x;
        var x4 = xc - y;
        var y4 = yc - x;

        Log.d("deep", "foot: x1:${x1},y1:${y1}")
        Log.d("deep", "foot: x2:${x2},y2:${y1}")
        Log.d("deep", "foot: x3:${x1},y3:${y2}")
        Log.d("deep", "foot: x4:${x2},y4:${y2}")

        Log.d("deep", "foot: x5:${x3},y5:${y3}")
        Log.d("deep", "foot: x6:${x4},y6:${y3}")
        Log.d("deep", "foot: x7:${x3},y7:${y4}")
        Log.d("deep", "foot: x8:${x4},y8:${y4}")
    }

    /**
     * Treats x as valid from 1 to cols and y from 1 to rows, and returns the row-major index: with
     * 10 columns, (3, 2) gives 10 * 1 + 2 = 12. Zero or negative coordinates return null.
     */
    fun pointToMatValuesIndex(x0: Int, y0: Int, mat: Mat): Int? {
        // 如果索引越界了则返回空
        val matCol = mat.cols()
        val matRow = mat.rows()

        if (x0 <= 0 || y0 <= 0 || x0 > matCol || y0 > matRow) {
            return null;
        }

        return matCol * (y0 - 1) + (x0 - 1)
    }


    /**
     * Takes an index into the mask and returns one into the preview. It builds 1-based mask
     * coordinates, rejects the outer row and column on each side, and shifts by one more to reach
     * the preview. With a 12-column mask, a 10-column preview and index 13: maskX = 2 and maskY =
     * 2, giving 0.
     */
    fun previewIndexToMaskIndex(maskIndex: Int, maskMat: Mat, previewMat: Mat): Int {
        val previewCol = previewMat.cols()
        val previewRow = previewMat.rows()

        val maskCol = maskMat.cols()
        val maskRow = maskMat.rows()

        val maskX = maskIndex % maskCol + 1
        val maskY = maskIndex / maskCol + 1

        // 如果索引越界了则返回 -1
        if (maskX < 1 + 1 || maskX > maskCol - 1 || maskY < 1 + 1 || maskY > maskRow - 1) {
            return -1;
        }

        return (maskY - 1 - 1) * previewCol + (maskX - 1) - 1
    }

}
