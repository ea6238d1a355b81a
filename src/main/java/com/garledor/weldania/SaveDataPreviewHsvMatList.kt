/*
 * Bound, mutable property reference to the dialog's previewHSVMatList of Mats, read and written on
 * the receiver dialog.
 */
package com.garledor.weldania

import kotlin.jvm.internal.MutablePropertyReference0Impl
import org.opencv.core.Mat

internal class SaveDataPreviewHsvMatList(dialog: IdeaViewDialog) : MutablePropertyReference0Impl(
    dialog, IdeaViewDialog::class.java, "previewHSVMatList", "getPreviewHSVMatList()Ljava/util/List;", 0
) {
    override fun get(): Any? {
        return (receiver as IdeaViewDialog).previewHSVMatList
    }

    /**
     * Only the list type is checked, so a wrong element type fails later, when an element is read
     * as Mat.
     */
    @Suppress("UNCHECKED_CAST")
    override fun set(value: Any?) {
        (receiver as IdeaViewDialog).previewHSVMatList = value as MutableList<Mat>
    }

}
