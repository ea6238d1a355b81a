// Stand-in for OpenCV's Android OpenCVLoader (org.opencv.android): loads the native library of the desktop jar (org.openpnp:opencv).
package org.opencv.android;

import android.util.Log;

public class OpenCVLoader {
    /** Outcome of the first load, kept because the native library loads once per class loader. */
    private static Boolean loaded;

    public static synchronized boolean initDebug() {
        if (loaded == null) {
            try {
                nu.pattern.OpenCV.loadLocally();
                loaded = true;
            } catch (Throwable e) {
                Log.e("OpenCVLoader", "OpenCV native library not loaded", e);
                loaded = false;
            }
        }
        return loaded;
    }
}
