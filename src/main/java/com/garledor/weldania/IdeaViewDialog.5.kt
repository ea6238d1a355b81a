/*
 * Full-screen dialog for editing an image in layers, with one shared seek bar and a set of tools;
 * it also listens for clicks, seek bar changes and key presses. Tag strings from resources pick a
 * layer or a tool. Each choice then calls updateProgress, which copies the matching value of the
 * selected layer into the seek bar, so one slider serves pen width, eraser width or color
 * difference. switchLayerPosition shows four handle buttons and places them by constraint bias
 * from layerPositionPoints. translateBean supplies the labels and must be set before switchTool
 * runs.
 */
package com.garledor.weldania

import android.content.DialogInterface
import android.util.Log
import android.view.View
import android.widget.ImageButton
import android.widget.SeekBar
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintSet
import com.weldania.plugins.cm.data.TranslateBean
import com.garledor.weldania.customview.FullScreenDialog
import com.garledor.weldania.databinding.DialogIdeaViewBinding
import com.kongzue.dialog.interfaces.OnMenuItemClickListener
import com.kongzue.dialog.util.DialogSettings
import com.kongzue.dialog.v3.BottomMenu
import org.opencv.core.Point

class IdeaViewDialog : FullScreenDialog(), View.OnClickListener,
    SeekBar.OnSeekBarChangeListener, DialogInterface.OnKeyListener {

    lateinit var mContext: AppCompatActivity
    lateinit var mBinding: DialogIdeaViewBinding

    /**
     * Last click position on the image; switchLayer resets it to (-1, -1) so a click from the
     * previous layer is not carried over.
     */
    private var clickPoint: Point? = null

    /**
     * Order matters: in schemas 0 and 3, index 0 saves the photo and index 1 shares it.
     */
    private lateinit var moreMenuTitles: List<String>

    /**
     * Chooses which listener showMoreMenu attaches to the bottom menu; 0 and 3 share one path,
     * every other value takes the other.
     */
    private var schemaCode: Int = 0

    /**
     * Read by updateProgress, so switchTool must assign it first or Kotlin throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var toolType: ToolType

    lateinit var translateBean: TranslateBean

    /**
     * Each entry holds a horizontal bias at [0] and a vertical bias at [1]. Constraint bias runs
     * from 0 to 1. The entries are applied only when there are exactly four of them.
     */
    private lateinit var layerPositionPoints: List<FloatArray>

    enum class ToolType {
        TYPE_PEN, TYPE_MAGIC, TYPE_CLEAR
    }


    private fun switchLayerPosition(isShow: Boolean) {
        Log.d("deep", "switchLayerPosition: ")
        if (isShow) {
            mBinding.imageButtonLayerPoint1.visibility = View.VISIBLE
            mBinding.imageButtonLayerPoint2.visibility = View.VISIBLE
            mBinding.imageButtonLayerPoint3.visibility = View.VISIBLE
            mBinding.imageButtonLayerPoint4.visibility = View.VISIBLE

            val constraintSet = ConstraintSet()
            val parentLayoutId = mBinding.constraintLayoutImgContent

            // Cloning copies the layout's current constraints so only the biases change; applying
            // an empty set would remove every existing constraint.
            constraintSet.clone(parentLayoutId)

            // With any other count the buttons are shown at their current layout positions.
            // Example: (0.25, 0.75) puts point 1 a quarter of the way across its constraint span
            // and three quarters of the way down.
            if (layerPositionPoints.size == 4) {
                constraintSet.setHorizontalBias(
                    mBinding.imageButtonLayerPoint1.id,
                    layerPositionPoints[0][0]
                )
                constraintSet.setVerticalBias(
                    mBinding.imageButtonLayerPoint1.id,
                    layerPositionPoints[0][1]
                )

                constraintSet.setHorizontalBias(
                    mBinding.imageButtonLayerPoint2.id,
                    layerPositionPoints[1][0]
                )
                constraintSet.setVerticalBias(
                    mBinding.imageButtonLayerPoint2.id,
                    layerPositionPoints[1][1]
                )

                constraintSet.setHorizontalBias(
                    mBinding.imageButtonLayerPoint3.id,
                    layerPositionPoints[2][0]
                )
                constraintSet.setVerticalBias(
                    mBinding.imageButtonLayerPoint3.id,
                    layerPositionPoints[2][1]
                )

                constraintSet.setHorizontalBias(
                    mBinding.imageButtonLayerPoint4.id,
                    layerPositionPoints[3][0]
                )
                constraintSet.setVerticalBias(
                    mBinding.imageButtonLayerPoint4.id,
                    layerPositionPoints[3][1]
                )
            }


            constraintSet.applyTo(parentLayoutId)

        } else {
            // GONE also frees the buttons' space in the layout, unlike INVISIBLE.
            mBinding.imageButtonLayerPoint1.visibility = View.GONE
            mBinding.imageButtonLayerPoint2.visibility = View.GONE
            mBinding.imageButtonLayerPoint3.visibility = View.GONE
            mBinding.imageButtonLayerPoint4.visibility = View.GONE
        }
    }

    /**
     * Keeps the layer and the tab in step by index. A tag that matches none of the strings leaves
     * both unchanged but still resets clickPoint and refreshes the seek bar.
     */
    private fun switchLayer(tag: String?) {
        if (tag == getString(R.string.tag_layer_one)) {
            selectLayer(0)
            val tabAt = mBinding.tabLayout.getTabAt(0)
            tabAt?.select()
        } else if (tag == getString(R.string.tag_layer_second)) {
            selectLayer(1)
            val tabAt = mBinding.tabLayout.getTabAt(1)
            tabAt?.select()
        } else if (tag == getString(R.string.tag_layer_third)) {
            selectLayer(2)
            val tabAt = mBinding.tabLayout.getTabAt(2)
            tabAt?.select()
        } else if (tag == getString(R.string.tag_layer_forth)) {
            selectLayer(3)
            val tabAt = mBinding.tabLayout.getTabAt(3)
            tabAt?.select()
        }
        clickPoint = Point(-1.0, -1.0)
        updateProgress()
    }

    /**
     * Pen and eraser turn off scrolling of nestedScrollView so drags on it are not taken by
     * scrolling; magic turns scrolling back on. An unknown tag keeps the previous tool.
     */
    private fun switchTool(tag: String?) {
        Log.d("deep", "switchTool: $tag")
        Log.d("deep", "switchTool: translateBean ${translateBean.eraser}")
        Log.d("deep", "switchTool: textViewToolTitle.text ${mBinding.textViewToolTitle.text}")
        if (tag == getString(R.string.tag_tool_pen)) {
            toolType = ToolType.TYPE_PEN
            mBinding.textViewToolTitle.text = translateBean.pen
            mBinding.nestedScrollView.setScrollingEnabled(false)
        } else if (tag == getString(R.string.tag_tool_magic)) {
            toolType = ToolType.TYPE_MAGIC
            mBinding.textViewToolTitle.text = translateBean.magic
            mBinding.nestedScrollView.setScrollingEnabled(true)
        } else if (tag == getString(R.string.tag_tool_clear)) {
            toolType = ToolType.TYPE_CLEAR
            mBinding.textViewToolTitle.text = translateBean.eraser
            mBinding.nestedScrollView.setScrollingEnabled(false)
        }
        Log.d("deep", "switchTool: textViewToolTitle.text ${mBinding.textViewToolTitle.text}")
        updateProgress()
    }

    /**
     * Highlights one button and clears the rest. A null index highlights the first button, and an
     * index of 2 highlights the third. An index outside the list leaves every button unselected.
     */
    private fun selectLayerPosition(buttons: List<ImageButton>, selectIndex: Int?) {
        buttons.forEachIndexed { index, imageButton ->
            if (selectIndex == null) {
                if (index == 0) {
                    imageButton.setImageResource(R.drawable.ic_layer_position_select)
                } else {
                    imageButton.setImageResource(R.drawable.ic_layer_position)
                }
            } else {
                if (index == selectIndex) {
                    imageButton.setImageResource(R.drawable.ic_layer_position_select)
                } else {
                    imageButton.setImageResource(R.drawable.ic_layer_position)
                }
            }
        }
    }

    /**
     * The stored values are truncated by toInt, so 12.8 becomes progress 12. If getSelectLayer
     * returns null, the seek bar keeps its previous progress. Setting progress in code still calls
     * onProgressChanged, with fromUser false.
     */
    private fun updateProgress() {
        when (toolType) {
            ToolType.TYPE_PEN -> {
                Log.d("deep", "updateProgress: drawWidthValue:" + getSelectLayer()?.drawWidthValue?.toInt())
                getSelectLayer()?.drawWidthValue?.toInt()?.let {
                    mBinding.seekBar.progress = it
                }
                Log.d("deep", "updateProgress: progress:" + mBinding.seekBar.progress)
            }

            ToolType.TYPE_CLEAR -> {
                Log.d("deep", "updateProgress: clearWidthValue:" + getSelectLayer()?.clearWidthValue?.toInt())
                getSelectLayer()?.clearWidthValue?.toInt()?.let {
                    mBinding.seekBar.progress = it
                }
                Log.d("deep", "updateProgress: progress:" + mBinding.seekBar.progress)
            }

            ToolType.TYPE_MAGIC -> {
                Log.d("deep", "updateProgress: colorDiffValue:" + getSelectLayer()?.colorDiffValue?.toInt())
                getSelectLayer()?.colorDiffValue?.toInt()?.let {
                    mBinding.seekBar.progress = it
                }
                Log.d("deep", "updateProgress: progress:" + mBinding.seekBar.progress)
            }
        }
    }


    private fun showMoreMenu() {
        // Without labels there is no cancel text, so no menu is shown at all.
        if (!this::translateBean.isInitialized) {
            return
        }
        // This is a library-wide default, so it also applies to later dialogs from the same
        // library.
        DialogSettings.defaultCancelButtonText = translateBean.cancel;
        when (schemaCode) {
            0, 3 -> {
                BottomMenu.show(
                    mContext, moreMenuTitles.toTypedArray(),
                    object : OnMenuItemClickListener {
                        override fun onClick(text: String?, index: Int) {
                            if (index == 0) {
                                // The true argument is passed unchanged to savePhoto and share.
                                this@IdeaViewDialog.savePhoto(true)
                            } else if (index == 1) {
                                this@IdeaViewDialog.share(true)
                            }
                        }
                    })
            }

            else -> {
                BottomMenu.show(
                    mContext, moreMenuTitles.toTypedArray(),
                    MoreMenuClickListener(this)
                )
            }
        }
    }

    /**
     * Inner class, so it also holds the outer dialog implicitly besides mDialog; used for menu
     * clicks in every schema other than 0 and 3.
     */
    inner class MoreMenuClickListener(private val mDialog: IdeaViewDialog) : OnMenuItemClickListener {
        override fun onClick(text: String?, index: Int) {
        }
    }
}
