/*
 * Bound, mutable property reference to the dialog's mBinding view binding; get and set forward to
 * that field on the receiver dialog.
 */
package com.garledor.weldania

import com.garledor.weldania.databinding.DialogIdeaViewBinding
import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class CheckViewCreatedBinding(dialog: IdeaViewDialog) : MutablePropertyReference0Impl(
    dialog, IdeaViewDialog::class.java, "mBinding",
    "getMBinding()Lcom/garledor/weldania/databinding/DialogIdeaViewBinding;", 0
) {
    override fun get(): Any? {
        return (receiver as IdeaViewDialog).mBinding
    }

    /**
     * A null value, or one that is not a DialogIdeaViewBinding, throws at this cast.
     */
    override fun set(value: Any?) {
        (receiver as IdeaViewDialog).mBinding = value as DialogIdeaViewBinding
    }
}
