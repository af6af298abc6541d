/*
 * Text view that applies a font from the fontStyle XML attribute through NucleusTypefaceManager
 * and enables subpixel text rendering; all constructors share init, and setFont switches the font
 * at runtime.
 */
package com.calnorio.asset.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.calnorio.asset.R;
import com.calnorio.asset.utils.NucleusTypefaceManager;

/**
 * Asset TextView class with predefined font style specified from xml.
 */
public class NucleusTextView extends TextView {

    public NucleusTextView(Context context) {
        super(context);
        init(null);
    }

    public NucleusTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public NucleusTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    protected void init(AttributeSet attrs) {
        // Used when the view is created in code or when the attribute is not set.
        int fontStyle = NucleusTypefaceManager.BOOK_FONT;
        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.NucleusTextView);
            fontStyle = a.getInt(R.styleable.NucleusTextView_fontStyle, fontStyle);

            a.recycle();
        }

        setFont(fontStyle);
        // OR-ing keeps the existing paint flags and only adds the subpixel one.
        setPaintFlags(getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }

    public void setFont(int fontType) {
        Typeface myTypeface = NucleusTypefaceManager.getTypeface(getContext(), fontType);
        setTypeface(myTypeface);
    }

}
