/*
 * Applies a font chosen by the fontStyle XML attribute to a standard button, attaches a
 * NucleusTouchListener and turns on subpixel text rendering; each constructor funnels into init,
 * and setFont can change the font later.
 */
package com.calnorio.asset.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

import com.calnorio.asset.R;
import com.calnorio.asset.listeners.NucleusTouchListener;
import com.calnorio.asset.utils.NucleusTypefaceManager;

/**
 * Asset button class tha sets a font style specified from the xml
 */
public class NucleusButton extends Button {
    @SuppressWarnings("unused")
    private static final String TAG = NucleusButton.class.getSimpleName();

    public static final int DEFAULT_FONT = 0;

    public NucleusButton(Context context) {
        super(context);
        init(null);
    }

    public NucleusButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public NucleusButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        // Falls back to DEFAULT_FONT (0) when the button is built in code with no attributes or
        // when the attribute is absent.
        int fontType = DEFAULT_FONT;
        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.NucleusButton);
            fontType = a.getInt(R.styleable.NucleusButton_fontStyle, fontType);

            // The TypedArray must be recycled after reading so the framework can reuse it.
            a.recycle();
        }

        setOnTouchListener(new NucleusTouchListener());

        setFont(fontType);
        setPaintFlags(getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }

    public void setFont(int fontType) {
        Typeface myTypeface = NucleusTypefaceManager.getTypeface(getContext(), fontType);
        setTypeface(myTypeface);
    }
}
