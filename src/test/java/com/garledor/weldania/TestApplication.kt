package com.garledor.weldania

import android.app.Application
import androidx.browser.customtabs.CustomTabsService
import org.robolectric.Shadows.shadowOf

/**
 * robolectric.properties: application=... Capacitor's Browser plugin binds Chrome's Custom Tabs service on resume;
 * Robolectric would connect it with a null binder. Make it unbindable, as on a device without Chrome.
 */
class TestApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        shadowOf(this).declareActionUnbindable(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION)
    }
}
