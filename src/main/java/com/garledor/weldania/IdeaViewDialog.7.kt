/*
 * Handles touch input and layer state for a full-screen dialog that shows an image inside nested
 * and horizontal scroll views. Touch events are routed by mode: magic mode turns a short tap into
 * a fillColor call, pen mode feeds moves to draw, and clear mode feeds moves to clear. The pen and
 * clear handlers call resetPoint on finger down and up. Both tap detection and the converted
 * coordinates rely on the shared hX/hY touch-down fields and on the scroll offsets of the scroll
 * views. The layers list drives the four selector cards, gives the selected layer, and supplies
 * color arrays. OpenCV matrices and the image bitmap are freed explicitly by the release methods.
 */
package com.garledor.weldania

import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.SeekBar
import com.garledor.weldania.customview.FullScreenDialog
import com.garledor.weldania.databinding.DialogIdeaViewBinding
import org.opencv.core.Mat

/**
 * Acts as its own click, seek bar and key listener, as well as the owner of the touch handlers
 * below, so all of these callbacks share the same binding, matrices and layer list.
 */
class IdeaViewDialog : FullScreenDialog(), View.OnClickListener, SeekBar.OnSeekBarChangeListener,
    DialogInterface.OnKeyListener {
    private lateinit var mBinding: DialogIdeaViewBinding
    /**
     * Each of these lateinit OpenCV matrices may still be unassigned when releaseMat runs, which
     * is why that method checks isInitialized before releasing each one.
     */
    private lateinit var renderMaskMat: Mat
    private lateinit var previewHSVMat: Mat
    private lateinit var previewHSVMatList: List<Mat>
    private lateinit var previewRGBMat: Mat
    private lateinit var previewMaskMat: Mat

    // touch-down position on the horizontal scroll view, used to tell a click from a move
    private var hX: Float = 0f
    private var hY: Float = 0f

    /**
     * The layer order matters: index 0 to 3 maps to the first through fourth selector cards in
     * refreshLayerColor, and setLayerColor assigns colors by the same index.
     */
    private lateinit var layers: List<Layer>

    /**
     * Magic mode only acts on the horizontal scroll view, where a down followed by an up within 20
     * pixels on both axes counts as a tap. Every other view and action is only logged. The handler
     * always returns false, so it never reports the event as handled.
     */
    private fun onMagicTouchEvent(view: View, event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                when (view.id) {
                    R.id.nestedScrollView -> {
                        Log.d("deep", "onMagicTouchEvent: nestedScrollView ACTION_DOWN x:${event.x},y:${event.y}")

                    }
                    R.id.horizontalScrollView -> {
                        Log.d("deep", "onMagicTouchEvent: horizontalScrollView ACTION_DOWN x:${event.x},y:${event.y}")
                        // The down position is stored in view-local coordinates so the up event
                        // can be compared with it without needing scroll offsets.
                        hX = event.x
                        hY = event.y
                    }
                    R.id.imageViewContent -> {
                        Log.d("deep", "onMagicTouchEvent: imageViewContent ACTION_DOWN x:${event.x},y:${event.y}")
                    }
                }
            }
            MotionEvent.ACTION_MOVE -> {
                when (view.id) {
                    R.id.nestedScrollView -> {
                        Log.d("deep", "onMagicTouchEvent: nestedScrollView ACTION_MOVE x:${event.x},y:${event.y}")

                    }
                    R.id.horizontalScrollView -> {
                        Log.d("deep", "onMagicTouchEvent: horizontalScrollView ACTION_MOVE x:${event.x},y:${event.y}")
                    }
                    R.id.imageViewContent -> {
                        Log.d("deep", "onMagicTouchEvent: imageViewContent ACTION_MOVE x:${event.x},y:${event.y}")
                    }
                }
            }
            MotionEvent.ACTION_UP -> {
                when (view.id) {
                    R.id.nestedScrollView -> {
                        Log.d("deep", "onMagicTouchEvent: nestedScrollView ACTION_UP x:${event.x},y:${event.y}")

                    }
                    R.id.horizontalScrollView -> {
                        Log.d("deep", "onMagicTouchEvent: horizontalScrollView ACTION_UP x:${event.x},y:${event.y}")
                        // Example: a down at (100, 50) and an up at (112, 58) differ by 12 and 8,
                        // both under 20, so this counts as a tap. An up at (130, 50) differs by 30
                        // in x and is treated as a drag.
                        if (Math.abs(hX - event.x) < 20 && Math.abs(hY - event.y) < 20) {
                            Log.d(
                                "deep",
                                "onMagicTouchEvent: horizontalScrollView click x:${event.x + mBinding.horizontalScrollView.scrollX},y:${event.y + mBinding.horizontalScrollView.scrollY}"
                            )
                            // The touch point is turned into content coordinates by adding the
                            // horizontal scroll view's scroll offsets. With x = 112 and scrollX =
                            // 300, fillColor receives 412.
                            fillColor(
                                (event.x + mBinding.horizontalScrollView.scrollX).toDouble(),
                                (event.y + mBinding.horizontalScrollView.scrollY).toDouble()
                            )
                        } else {
                            Log.d(
                                "deep",
                                "onMagicTouchEvent: horizontalScrollView move x:${event.x + mBinding.horizontalScrollView.scrollX},y:${event.y + mBinding.horizontalScrollView.scrollY}"
                            )
                        }
                    }
                    R.id.imageViewContent -> {
                        Log.d("deep", "onMagicTouchEvent: imageViewContent ACTION_UP x:${event.x},y:${event.y}")
                    }
                }
            }
        }
        return false
    }
    /**
     * Pen mode returns true only for the horizontal scroll view, and returns false for the nested
     * scroll view and the image. Each down and up on either scroll view calls resetPoint, so
     * successive strokes start fresh rather than continuing from the previous stroke's last point.
     */
    private fun onPenTouchEvent(view: View, event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                when (view.id) {
                    R.id.nestedScrollView -> {
                        Log.d("deep", "onPenTouchEvent: nestedScrollView ACTION_DOWN x:${event.x},y:${event.y}")
                        resetPoint()
                        return false
                    }
                    R.id.horizontalScrollView -> {
                        Log.d("deep", "onPenTouchEvent: horizontalScrollView ACTION_DOWN x:${event.x},y:${event.y}")
                        hX = event.x
                        hY = event.y
                        resetPoint()
                        // Returning true here, unlike in the magic handler, marks the down event
                        // as handled for the horizontal scroll view.
                        return true
                    }
                    R.id.imageViewContent -> {
                        Log.d("deep", "onPenTouchEvent: imageViewContent ACTION_DOWN x:${event.x},y:${event.y}")
                        return false
                    }
                }
            }
            MotionEvent.ACTION_MOVE -> {
                when (view.id) {
                    R.id.nestedScrollView -> {
                        Log.d("deep", "onPenTouchEvent: nestedScrollView ACTION_MOVE x:${event.x},y:${event.y}")
                        return false
                    }
                    R.id.horizontalScrollView -> {
                        // The x value adds the scroll offsets of both scroll views, while y is
                        // passed through unchanged with no scroll offset added. For example, x =
                        // 50 with scrollX values of 200 and 0 is drawn at 250.
                        draw(
                            (event.x + mBinding.horizontalScrollView.scrollX + mBinding.nestedScrollView.scrollX).toDouble(),
                            event.y.toDouble()
                        )
                        return true
                    }
                    R.id.imageViewContent -> {
                        Log.d("deep", "onPenTouchEvent: imageViewContent ACTION_MOVE x:${event.x},y:${event.y}")
                        return false
                    }
                }
            }
            MotionEvent.ACTION_UP -> {
                when (view.id) {
                    R.id.nestedScrollView -> {
                        Log.d("deep", "onPenTouchEvent: nestedScrollView ACTION_UP x:${event.x},y:${event.y}")
                        resetPoint()
                        return false
                    }
                    R.id.horizontalScrollView -> {
                        Log.d("deep", "onPenTouchEvent: horizontalScrollView ACTION_UP x:${event.x},y:${event.y}")
                        // The tap versus drag check only chooses which message is logged; in pen
                        // mode neither branch calls anything else.
                        if (Math.abs(hX - event.x) < 20 && Math.abs(hY - event.y) < 20) {
                            Log.d(
                                "deep",
                                "onPenTouchEvent: horizontalScrollView click x:${event.x + mBinding.horizontalScrollView.scrollX},y:${event.y + mBinding.horizontalScrollView.scrollY}"
                            )
                        } else {
                            Log.d(
                                "deep",
                                "onPenTouchEvent: horizontalScrollView move x:${event.x + mBinding.horizontalScrollView.scrollX},y:${event.y + mBinding.horizontalScrollView.scrollY}"
                            )
                        }
                        // Resetting on up as well as on down means a later move after a new down
                        // never continues the line from this stroke's end point.
                        resetPoint()
                        return true
                    }
                    R.id.imageViewContent -> {
                        Log.d("deep", "onPenTouchEvent: imageViewContent ACTION_UP x:${event.x},y:${event.y}")
                        return false
                    }
                }
            }
        }
        return false
    }
    /**
     * Clear mode mirrors pen mode, with clear in place of draw. Only the nested and horizontal
     * scroll views are matched, so events from the image or any other view fall through and return
     * false.
     */
    private fun onClearTouchEvent(view: View, event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                when (view.id) {
                    R.id.nestedScrollView -> {
                        Log.d("deep", "onClearTouchEvent: nestedScrollView ACTION_DOWN")
                        return false
                    }
                    R.id.horizontalScrollView -> {
                        Log.d("deep", "onClearTouchEvent: horizontalScrollView ACTION_DOWN")
                        resetPoint()
                        return true
                    }
                }
            }
            MotionEvent.ACTION_MOVE -> {
                when (view.id) {
                    R.id.nestedScrollView -> {
                        Log.d("deep", "onClearTouchEvent: nestedScrollView ACTION_MOVE")
                        return false
                    }
                    R.id.horizontalScrollView -> {
                        Log.d("deep", "onClearTouchEvent: horizontalScrollView ACTION_MOVE")
                        // The coordinates are built the same way as in pen mode: both horizontal
                        // scroll offsets are added to x, and y is left as the raw event value.
                        clear(
                            (event.x + mBinding.horizontalScrollView.scrollX + mBinding.nestedScrollView.scrollX).toDouble(),
                            event.y.toDouble()
                        )
                        return true
                    }
                }
            }
            MotionEvent.ACTION_UP -> {
                when (view.id) {
                    R.id.nestedScrollView -> {
                        Log.d("deep", "onClearTouchEvent: nestedScrollView ACTION_UP")
                        return false
                    }
                    R.id.horizontalScrollView -> {
                        Log.d("deep", "onClearTouchEvent: horizontalScrollView ACTION_UP")
                        resetPoint()
                        return true
                    }
                }
            }
        }
        return false
    }
    /**
     * All layers are deselected first, so at most one layer is selected afterwards. An index
     * outside the list throws only after the earlier selections have already been cleared.
     */
    private fun selectLayer(index: Int) {
        layers.map {
            it.selected = false
        }
        layers[index].selected = true
    }
    /**
     * Colors are assigned to layers by position, starting at index 0. Passing two colors changes
     * only layers 0 and 1, and passing more colors than there are layers throws. The cards are
     * refreshed afterwards so they match the new values.
     */
    private fun setLayerColor(vararg colors: String) {
        colors.forEachIndexed { index, color ->
            layers[index].color = color
        }
        refreshLayerColor()
    }
    /**
     * Only the first four layers have a card. A disabled layer's card is painted "#000000"
     * whatever its stored color is.
     */
    private fun refreshLayerColor() {
        layers.forEachIndexed { index, layer ->
            Log.d("deep", "refreshLayerColor: ${layer.enable}")
            when (index) {
                0 -> if (layer.enable) {
                    mBinding.layerSelectorOne.setCardBackgroundColor(layer.color)
                } else {
                    mBinding.layerSelectorOne.setCardBackgroundColor("#000000")
                }
                1 -> if (layer.enable) {
                    mBinding.layerSelectorSecond.setCardBackgroundColor(layer.color)
                } else {
                    mBinding.layerSelectorSecond.setCardBackgroundColor("#000000")
                }
                2 -> if (layer.enable) {
                    mBinding.layerSelectorThird.setCardBackgroundColor(layer.color)
                } else {
                    mBinding.layerSelectorThird.setCardBackgroundColor("#000000")
                }
                3 -> if (layer.enable) {
                    mBinding.layerSelectorForth.setCardBackgroundColor(layer.color)
                } else {
                    mBinding.layerSelectorForth.setCardBackgroundColor("#000000")
                }
            }
        }
    }
    /**
     * Returns the first selected layer, or null when none is selected. Because selectLayer clears
     * every other selection, the first selected layer is also the only one.
     */
    private fun getSelectLayer(): Layer? {
        layers.forEach {
            if (it.selected) {
                return it
            }
        }
        return null
    }
    /**
     * Returns the position of the selected layer, using the same first-match rule as
     * getSelectLayer, or null when no layer is selected.
     */
    private fun getSelectLayerIndex(): Int? {
        layers.forEachIndexed { index, it ->
            if (it.selected) {
                return index
            }
        }
        return null
    }
    /**
     * Each layer's color string is parsed with Color.parseColor, which throws
     * IllegalArgumentException for a string it cannot parse. The resulting ints keep the layer
     * order.
     */
    private fun getLayersColor() = layers.map {
        Color.parseColor(it.color)
    }.toIntArray()
    /**
     * Parses colors like getLayersColor, but passes each parsed int through colorToRGB and returns
     * a List instead of an IntArray.
     */
    private fun getLayersColorArray() = layers.map {
        colorToRGB(Color.parseColor(it.color))
    }

    /**
     * Does nothing when the image view has no drawable. Otherwise the drawable must be a
     * BitmapDrawable, or the cast throws ClassCastException.
     */
    private fun releaseImageViewBitmap() {
        // about imageView release
        val drawable = mBinding.imageViewContent.drawable
        if (drawable != null) {
            val bitmap = (drawable as BitmapDrawable).bitmap
            // The isRecycled check lets this method run more than once without recycling the same
            // bitmap twice.
            if (bitmap != null && !bitmap.isRecycled) {
                bitmap.recycle()
            }
        }

    }
    /**
     * Each isInitialized guard skips matrices that were never assigned, so calling this method
     * early does not throw UninitializedPropertyAccessException.
     */
    private fun releaseMat() {
        if (::previewHSVMat.isInitialized) previewHSVMat.release()
        if (::previewRGBMat.isInitialized) previewRGBMat.release()
        if (::renderMaskMat.isInitialized) renderMaskMat.release()
        if (::previewMaskMat.isInitialized) previewMaskMat.release()
        // The matrices in the list are released one by one, since releasing the list's other
        // fields does not touch them.
        if (::previewHSVMatList.isInitialized)
            previewHSVMatList
                .forEach {
                    it.release()
                }
    }
}
