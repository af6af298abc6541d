/*
 * Extends NucleusButton with one of six visual styles read from the style XML attribute, drawn as
 * a rectangular GradientDrawable with a matching text color. init only stores the style code; the
 * drawable is built by setStyle, which onLayout calls on every layout pass so the corner radius
 * can follow the measured height. Styles ending in BORDER draw an outline over a transparent fill,
 * while the others fill the shape with their color.
 */
package com.calnorio.asset.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;

import com.calnorio.asset.R;

/**
 * Custom button that will change its style accordingly from the declaration in the xml file.
 */
public class NucleusCustomButton extends NucleusButton {

    // Styles
    public static final int PRIMARY_STYLE = 0x00000000;
    public static final int SECONDARY_STYLE = 0x00000001;
    public static final int RESET_STYLE = 0x00000002;
    public static final int PRIMARY_BORDER_STYLE = 0x00000003;
    public static final int SECONDARY_BORDER_STYLE = 0x00000004;
    public static final int RESET_BORDER_STYLE = 0x00000005;
    public static final int DEFAULT_STYLE = PRIMARY_STYLE;

    /**
     * Current style code, kept so onLayout can rebuild the background with it.
     */
    private int style;

    public NucleusCustomButton(Context context) {
        super(context);
        init(null);
    }

    public NucleusCustomButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public NucleusCustomButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        // Any value that matches no known constant later falls to the default branch of setStyle
        // and renders as the primary style.
        style = DEFAULT_STYLE;
        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.NucleusCustomButton);
            style = a.getInt(R.styleable.NucleusCustomButton_style, style);

            a.recycle();
        }
    }

    /**
     * Sets a style to the drawable that will change the background color and the corner radius,
     * and the text color
     *
     * @param style Style selected
     */
    public void setStyle(int style) {
        this.style = style;

        // The fill starts transparent; only the filled styles replace it, so border styles stay
        // see-through inside the stroke.
        int background = getContext().getResources().getColor(R.color.transparent);
        // Stroke width in pixels, used only by the border styles.
        int stroke = (int)getContext().getResources().getDimension(R.dimen.nucleus_button_border_size);
        int color;

        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);
        shape.setColor(background);

        switch (style) {
            case RESET_BORDER_STYLE:
                color = getContext().getResources().getColor(R.color.nucleus_button_reset_border_text_color);
                background = getContext().getResources().getColor(R.color.nucleus_button_reset_border_color);
                shape.setStroke(stroke, background);
                break;
            case RESET_STYLE:
                color = getContext().getResources().getColor(R.color.nucleus_button_reset_text_color);
                background = getContext().getResources().getColor(R.color.nucleus_button_reset_color);
                shape.setColor(background);
                break;
            case SECONDARY_BORDER_STYLE:
                color = getContext().getResources().getColor(R.color.nucleus_button_secondary_border_text_color);
                background = getContext().getResources().getColor(R.color.nucleus_button_secondary_border_color);
                shape.setStroke(stroke, background);
                break;
            case SECONDARY_STYLE:
                color = getContext().getResources().getColor(R.color.nucleus_button_secondary_text_color);
                background = getContext().getResources().getColor(R.color.nucleus_button_secondary_color);
                shape.setColor(background);
                break;
            case PRIMARY_BORDER_STYLE:
                color = getContext().getResources().getColor(R.color.nucleus_button_primary_border_text_color);
                background = getContext().getResources().getColor(R.color.nucleus_button_primary_border_color);
                shape.setStroke(stroke, background);
                break;
            // Covers PRIMARY_STYLE and any unrecognised code.
            default:
                color = getContext().getResources().getColor(R.color.nucleus_button_primary_text_color);
                background = getContext().getResources().getColor(R.color.nucleus_button_primary_color);
                shape.setColor(background);
                break;
        }
        setTextColor(color);
        // Half the height gives fully rounded ends: a 48 px tall button gets a 24 px radius.
        // Before the first layout getHeight() is 0, so calling setStyle then yields square corners
        // until onLayout runs.
        float cornerMeasure = getHeight() / 2f;
        int cornerRadius = (int)cornerMeasure;
        shape.setCornerRadius(cornerRadius);

        setBackground(shape);
    }

    /**
     * This will change the radius when the view is layout according to the size of the button.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Re-applies the stored style after the parent places the view, so the radius uses the
        // final height; this builds a new drawable on each layout pass.
        setStyle(style);
    }
}
