package com.garledor.weldania

import kotlin.jvm.internal.MutablePropertyReference0Impl

/**
 * Bound mutable reference to the given dialog's previewHSVValues; get and set act on that dialog
 * directly.
 */
internal class SaveDataPreviewHsvValues(dialog: IdeaViewDialog) : MutablePropertyReference0Impl(
    dialog, IdeaViewDialog::class.java, "previewHSVValues", "getPreviewHSVValues()Ljava/util/List;", 0
) {
    override fun get(): Any? {
        return (receiver as IdeaViewDialog).previewHSVValues
    }

    /**
     * Only the list type is checked here; a wrong element type fails later, when an element is
     * read as ByteArray.
     */
    @Suppress("UNCHECKED_CAST")
    override fun set(value: Any?) {
        (receiver as IdeaViewDialog).previewHSVValues = value as MutableList<ByteArray>
    }

}
