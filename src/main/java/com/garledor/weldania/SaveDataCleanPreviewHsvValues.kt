package com.garledor.weldania

import kotlin.jvm.internal.MutablePropertyReference0Impl

/**
 * Bound mutable reference to the given dialog's cleanPreviewHSVValues; get and set act on that
 * dialog directly.
 */
internal class SaveDataCleanPreviewHsvValues(dialog: IdeaViewDialog) : MutablePropertyReference0Impl(
    dialog, IdeaViewDialog::class.java, "cleanPreviewHSVValues", "getCleanPreviewHSVValues()Ljava/util/List;", 0
) {
    override fun get(): Any? {
        return (receiver as IdeaViewDialog).cleanPreviewHSVValues
    }

    /**
     * Only the list type is checked here; a wrong element type fails later, when an element is
     * read as ByteArray.
     */
    @Suppress("UNCHECKED_CAST")
    override fun set(value: Any?) {
        (receiver as IdeaViewDialog).cleanPreviewHSVValues = value as MutableList<ByteArray>
    }
}
