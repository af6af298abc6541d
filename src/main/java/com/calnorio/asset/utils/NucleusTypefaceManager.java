/*
 * Loads typefaces from the app's fonts asset folder and caches each one in a static map keyed by
 * its style constant, so repeated requests reuse the loaded Typeface. A style constant is both the
 * cache key and the index into FONTS. The constants and the list entries must therefore stay in
 * the same order.
 */
package com.calnorio.asset.utils;

import android.content.Context;
import android.graphics.Typeface;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NucleusTypefaceManager {

    public static final String FONT_DIR = "fonts";
    public static final String FONT_NAME = "GothamNarrow-";
    /**
     * This map is shared by all callers for the life of the process, and entries are never
     * removed.
     */
    private static Map<Integer, Typeface> fontStorage = new HashMap<Integer, Typeface>();

    public static final int MEDIUM_FONT = 0;
    public static final int MEDIUMITALIC_FONT = 1;
    public static final int BLACK_FONT  = 2;
    public static final int BLACKITALIC_FONT  = 3;
    public static final int BOLD_FONT  = 4;
    public static final int BOLDITALIC_FONT  = 5;
    public static final int BOOK_FONT  = 6;
    public static final int BOOKITALIC_FONT  = 7;
    public static final int LIGHT_FONT  = 8;
    public static final int LIGHTITALIC_FONT  = 9;
    public static final int THIN_FONT  = 10;
    public static final int THINITALIC_FONT  = 11;
    public static final int ULTRA_FONT  = 12;
    public static final int ULTRAITALIC_FONT  = 13;
    public static final int XLIGHT_FONT  = 14;
    public static final int XLIGHTITALIC_FONT  = 15;
    public static final int DEFAULT_FONT = BOOK_FONT;

    /**
     * List position must equal the matching style constant. To add a style, append a constant and
     * a file name at the same index.
     */
    public static  List<String> FONTS = Arrays.asList("Medium.otf",
            "MediumItalic.otf",
            "Black.otf",
            "BlackItalic.otf",
            "Bold.otf",
            "BoldItalic.otf",
            "Book.otf",
            "BookItalic.otf",
            "Light.otf",
            "LightItalic.otf",
            "Thin.otf",
            "ThinItalic.otf",
            "Ultra.otf",
            "UltraItalic.otf",
            "XLight.otf",
            "XLightItalic.otf");

    public static Typeface getTypeface(Context context, int style) {
        Typeface tf;
        // The name is built before the cache check, so a style outside 0 to 15 throws
        // IndexOutOfBoundsException even if cached. For example, style 4 yields FONT_NAME followed
        // by Bold.otf.
        String selectedFont = FONT_NAME+FONTS.get(style);
        if (fontStorage.containsKey(style)) {
            tf = fontStorage.get(style);
        } else {
            // For style 6 the asset path is fonts/ then FONT_NAME then Book.otf. If the asset is
            // missing, createFromAsset throws and nothing is stored.
            tf = Typeface.createFromAsset(context.getAssets(), FONT_DIR + "/" + selectedFont);
            fontStorage.put(style, tf);
        }

        return tf;
    }
}
