/*
 * Shows a dialog fragment that fills the screen with the dialog_full_screen layout. onCreate picks
 * the full-screen style, onCreateDialog drops the title bar, and onActivityCreated makes the
 * window transparent and stretches it to its parent. Builder stores the host activity on a new
 * instance, and show() needs that activity's fragment manager, so instances are meant to come from
 * Builder.build().
 */
package com.garledor.weldania.customview

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import com.garledor.weldania.R

open class FullScreenDialog : DialogFragment() {

    /**
     * Set only by Builder; show() reads it, so calling show() on an instance made any other way
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var context: AppCompatActivity

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.Dialog_FullScreen)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_full_screen, container, false)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Must run before the dialog's content view is set (the fragment sets it once its view
        // exists, before onActivityCreated); a window feature cannot be requested after content
        // is added.
        return super.onCreateDialog(savedInstanceState).apply {
            window?.requestFeature(Window.FEATURE_NO_TITLE)
        }
    }

    /**
     * Runs once the dialog and its window exist. The transparent drawable lets the layout's own
     * background show through, and MATCH_PARENT on both axes fills the screen.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        dialog?.window?.let { window ->
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
    }

    fun show() {
        show(context.supportFragmentManager, context.javaClass.name)
    }

    class Builder(context: AppCompatActivity) {
        private val dialog = FullScreenDialog()

        init {
            dialog.context = context
        }

        fun build(): FullScreenDialog {
            return dialog
        }
    }
}
