// Stand-in for Kongzue DialogV3 (com.kongzue.dialog): the library-wide dialog settings.
package com.kongzue.dialog.util;

public class DialogSettings {
    public enum STYLE { STYLE_MATERIAL, STYLE_IOS }

    /** Kept for the callers; Android's own dialogs draw every style alike. */
    public static STYLE style = STYLE.STYLE_MATERIAL;
    /** When true, every dialog shown is logged. */
    public static boolean DEBUGMODE = false;
    /** Cancel label of the menus and dialogs shown from now on (none while null). */
    public static String defaultCancelButtonText;
}
