/*
 * Mutable property reference bound to one IdeaViewDialog's translateBean. get reads the field, and
 * set assigns it after a cast to TranslateBean, which throws for null or other types.
 */
package com.garledor.weldania

import com.weldania.plugins.cm.data.TranslateBean

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class TranslateBeanRef(receiver: IdeaViewDialog) :
    MutablePropertyReference0Impl(
        receiver,
        IdeaViewDialog::class.java,
        "translateBean",
        "getTranslateBean()Lcom/weldania/plugins/cm/data/TranslateBean;",
        0
    ) {
    override fun get() = (receiver as IdeaViewDialog).translateBean

    override fun set(value: Any?) {
        (receiver as IdeaViewDialog).translateBean = value as TranslateBean
    }
}
