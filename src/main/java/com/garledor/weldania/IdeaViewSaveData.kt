/*
 * Singleton holding one editing session's shared state: the preview bitmap, OpenCV matrices, pixel
 * value lists, current tool, four colour layers and touch points. releaseData frees the native
 * memory, then resets every field to its declared starting value so the next session begins fresh.
 */
package com.garledor.weldania

import android.graphics.Bitmap
import android.util.Log

import org.opencv.core.Mat
import org.opencv.core.Point

object IdeaViewSaveData {
    var previewBitmap: Bitmap? = null
    var previewHSVMat: Mat? = null
    var previewRGBMat: Mat? = null
    var renderMaskMat: Mat? = null
    var previewMaskMat: Mat? = null
    var previewHSVMatList: List<Mat>? = null
    var previewHSVValues: MutableList<ByteArray>? = null
    var cleanPreviewHSVValues: MutableList<ByteArray>? = null

    var toolType = IdeaViewDialog.ToolType.TYPE_MAGIC
    var layers = mutableListOf(
        Layer("#ff4444"),
        Layer("#99cc00"),
        Layer("#33b5e5"),
        Layer("#aa66cc")
    )

    /**
     * (-1, -1) lies outside any image, and releaseData restores it.
     */
    var clickPoint = Point(-1.0, -1.0)
    var lastDrawPoint = Point(-1.0, -1.0)
    var isShowLayerPosition = true
    var pointIndex = 0

    fun releaseData() {
        Log.d("deep", "releaseData: ")
        // isRecycled prevents a second recycle; for a null bitmap the safe call yields null, not
        // false, so the recycle is skipped.
        if (previewBitmap?.isRecycled == false)
            previewBitmap?.recycle()
        previewBitmap = null
        previewHSVMat?.release()
        previewHSVMat = null
        previewRGBMat?.release()
        previewRGBMat = null
        renderMaskMat?.release()
        renderMaskMat = null
        previewMaskMat?.release()
        previewMaskMat = null
        // Mat memory is native, so each list entry is released before the list reference is
        // dropped.
        previewHSVMatList?.forEach { it.release() }
        previewHSVMatList = null
        previewHSVValues?.clear()
        previewHSVValues = null
        cleanPreviewHSVValues?.clear()
        cleanPreviewHSVValues = null
        Log.d("deep", "releaseData: previewBitmap:${previewBitmap}")
        Log.d("deep", "releaseData: previewHSVMat:${previewHSVMat}")
        Log.d("deep", "releaseData: renderMaskMat:${renderMaskMat}")
        Log.d("deep", "releaseData: previewMaskMat:${previewMaskMat}")
        Log.d("deep", "releaseData: previewHSVMatList:${previewHSVMatList}")
        Log.d("deep", "releaseData: previewHSVValues:${previewHSVValues}")
        Log.d("deep", "releaseData: cleanPreviewHSVValues:${cleanPreviewHSVValues}")

        toolType = IdeaViewDialog.ToolType.TYPE_MAGIC
        // A new list of new Layer objects replaces the old one; anyone still holding the old list
        // keeps its layers.
        layers = mutableListOf(
            Layer("#ff4444"),
            Layer("#99cc00"),
            Layer("#33b5e5"),
            Layer("#aa66cc")
        )

        clickPoint = Point(-1.0, -1.0)
        lastDrawPoint = Point(-1.0, -1.0)
        isShowLayerPosition = true
        pointIndex = 0
    }
}
