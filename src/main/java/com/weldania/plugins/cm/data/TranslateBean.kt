package com.weldania.plugins.cm.data

import java.io.Serializable

/**
 * The editor's labels, filled by Gson from the JS `translate` object; any label may be missing.
 */
class TranslateBean : Serializable {
    var resetConfirm: String? = null
    var reset: String? = null
    var ok: String? = null
    var cancel: String? = null
    var saveImage: String? = null
    var saveMatch: String? = null
    var share: String? = null
    var saveSuccess: String? = null
    var pen: String? = null
    var magic: String? = null
    var eraser: String? = null
    var currentColor: String? = null
    var title: String? = null
    var tool: String? = null
    var from: String? = null
    var showCursor: String? = null
}
