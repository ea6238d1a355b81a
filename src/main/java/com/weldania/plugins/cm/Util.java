package com.weldania.plugins.cm;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Util {

    // The current time as yyyyMMddHHmmss, used as a file name.
    public static String timestamp2Date() {
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
    }

    // Takes a data URL ("data:image/...;base64,xxxx") or bare Base64. Returns null when the
    // string is missing, is not Base64 or does not decode to an image.
    public static Bitmap stringBase64ToBitmap(String base64Str) {
        if (base64Str == null) {
            return null;
        }
        try {
            byte[] bytes = Base64.decode(base64Str.substring(base64Str.indexOf(',') + 1), Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
