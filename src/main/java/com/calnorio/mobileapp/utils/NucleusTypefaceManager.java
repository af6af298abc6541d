/*
 * Loads the app's bundled font files from the assets folder by an index constant. Each constant is
 * a position in FONTS, and getTypeface joins the folder, the family prefix and the file name into
 * the asset path.
 */
package com.calnorio.mobileapp.utils;

import android.content.Context;
import android.graphics.Typeface;

import java.util.Arrays;
import java.util.List;

public class NucleusTypefaceManager {
    public static final String FONT_NAME = "GothamNarrow-";
    public static final String FONT_DIR = "fonts";

    /**
     * Each value must equal the position of its file in FONTS; reordering the list without
     * updating the constants loads the wrong weight.
     */
    public static final int MEDIUM_FONT = 0;
    public static final int MEDIUMITALIC_FONT = 1;
    public static final int BLACK_FONT = 2;
    public static final int BLACKITALIC_FONT = 3;
    public static final int BOLD_FONT = 4;
    public static final int BOLDITALIC_FONT = 5;
    public static final int BOOK_FONT = 6;
    public static final int BOOKITALIC_FONT = 7;
    public static final int LIGHT_FONT = 8;
    public static final int LIGHTITALIC_FONT = 9;
    public static final int THIN_FONT = 10;
    public static final int THINITALIC_FONT = 11;
    public static final int ULTRA_FONT = 12;
    public static final int ULTRAITALIC_FONT = 13;
    public static final int XLIGHT_FONT = 14;
    public static final int XLIGHTITALIC_FONT = 15;

    /**
     * The Book face, index 6.
     */
    public static final int DEFAULT_FONT = BOOK_FONT;

    public static List<String> FONTS = Arrays.asList(
            "Medium.otf",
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
            "XLightItalic.otf"
    );

    public static Typeface getTypeface(Context context, int fontType) {
        // For example, BOOK_FONT 6 gives FONTS.get(6) = "Book.otf", so the path becomes "fonts/" +
        // FONT_NAME + "Book.otf". An index outside 0 to 15 throws IndexOutOfBoundsException.
        String fontName = FONT_NAME + FONTS.get(fontType);
        // The asset is read into a new Typeface on every call; nothing is cached here.
        return Typeface.createFromAsset(context.getAssets(), FONT_DIR + "/" + fontName);
    }
}
