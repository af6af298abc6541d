/*
 * Edit field that takes its font from the fontStyle XML attribute, defaulting to the manager's
 * LIGHT_FONT, and, unless centerText is set to false, watches its own text to switch between start
 * alignment when empty and centered alignment once it holds text.
 */
package com.calnorio.asset.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.EditText;

import com.calnorio.asset.R;
import com.calnorio.asset.utils.NucleusTypefaceManager;

/**
 * Asset EditText class with a type specified from xml
 */
public class NucleusEditText extends EditText implements TextWatcher{

    private static final String TAG = NucleusEditText.class.getSimpleName();
    private boolean alignTextCenter = true;
    private int fontStyle;

    public NucleusEditText(Context context) {
        super(context);
        init(null);
    }

    public NucleusEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public NucleusEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    protected void init(AttributeSet attrs) {
        fontStyle = NucleusTypefaceManager.LIGHT_FONT;
        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.NucleusEditText);
            fontStyle = a.getInt(R.styleable.NucleusEditText_fontStyle, fontStyle);
            alignTextCenter = a.getBoolean(R.styleable.NucleusEditText_centerText, alignTextCenter);

            a.recycle();
        }

        // The field listens to itself only in centering mode; with centerText false the gravity
        // from the layout is left alone.
        if (alignTextCenter) {
            addTextChangedListener(this);
        }

        setFont(fontStyle);
        setPaintFlags(getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }

    public void setFont(int fontType) {
        Typeface myTypeface = NucleusTypefaceManager.getTypeface(getContext(), fontType);
        setTypeface(myTypeface);
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        // Example: deleting the last character leaves length 0, so the field goes back to START;
        // typing one character makes the length 1 and switches it to CENTER.
        int gravity = Gravity.START;
        if (charSequence.length() > 0) {
            gravity = Gravity.CENTER;
        }
        setGravity(gravity);
        // Re-applies the font stored by init after every change.
        setFont(fontStyle);
    }

    @Override
    public void afterTextChanged(Editable editable) {

    }
}
