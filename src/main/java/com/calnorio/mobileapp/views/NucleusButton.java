/*
 * Shows a centred text label over either a solid or an outlined background drawable, styled from
 * XML attributes or built-in defaults. The constructor creates the label, then configureAttrs
 * reads the colours, font, size, text and style and calls setButtonStyle to install the matching
 * drawable. Touch events forward the pressed state to whichever drawable was created, and the
 * solid style also shades the label text.
 */
package com.calnorio.mobileapp.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.calnorio.asset.controls.NucleusTextView;
import com.calnorio.asset.utils.NucleusTypefaceManager;
import com.calnorio.mobileapp.R;
import com.calnorio.mobileapp.utils.BitmapUtils;
import com.calnorio.mobileapp.utils.ViewUtil;

public class NucleusButton extends FrameLayout implements View.OnTouchListener {

  /**
   * Font type passed to NucleusTypefaceManager.getTypeface when no fontStyle attribute is given.
   */
  public static final int DEFAULT_FONT = 0x0;

  /* Button Styles: */

  public static final int BUTTON_STYLE_SOLID    = 0x0;
  /**
   * Values handled by setButtonStyle; any other value installs no background.
   */
  public static final int BUTTON_STYLE_CLEAR    = 0x1;

  private int buttonStyle;

  // Button text
  private NucleusTextView buttonLabel;

  // Button colors
  private SolidButtonDrawable solidBackground;
  private ClearButtonDrawable clearBackground;

  private int buttonColor;
  private int textColor;

  private float textSize;

  private int fontStyle;

  private String text;

  public NucleusButton(Context context) {
    this(context, null);
  }

  public NucleusButton(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public NucleusButton(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);

    // The label must exist before configureAttrs styles it.
    init();

    configureAttrs(attrs);

    setOnTouchListener(this);
  }

  private void init() {

    buttonLabel = new NucleusTextView(getContext());

    ViewUtil.wrapContentFL(buttonLabel);

    addView(buttonLabel);
  }

  private void configureAttrs(AttributeSet attrs) {

    fontStyle = DEFAULT_FONT;
    buttonStyle = BUTTON_STYLE_SOLID;
    // Defaults, which the attributes below override; a button made in code keeps them.
    buttonColor = getResources().getColor(R.color.nucleus_blue);
    textColor = getResources().getColor(R.color.white);
    // Treated as pixels, because the label size is applied with COMPLEX_UNIT_PX below.
    textSize = 16;

    if (attrs != null) {
      TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.NucleusButton);

      buttonColor  = a.getColor(R.styleable.NucleusButton_tintColor, buttonColor);

      fontStyle    = a.getInt(R.styleable.NucleusButton_fontStyle, fontStyle);

      buttonStyle  = a.getInt(R.styleable.NucleusButton_buttonStyle, buttonStyle);

      textColor    = a.getColor(R.styleable.NucleusButton_labelColor, textColor);
      // Falls back to 16 px when labelSize is absent.
      textSize     = a.getDimensionPixelSize(R.styleable.NucleusButton_labelSize, 16);
      // Null when no title is set, which leaves the label empty.
      text         = a.getString(R.styleable.NucleusButton_title);

      a.recycle();
    }

    setFont(fontStyle);

    buttonLabel.setTextColor(textColor);
    buttonLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    buttonLabel.setText(text);

    setButtonStyle(buttonStyle);
  }

  @Override
  public boolean onTouch(View v, MotionEvent event) {
    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:

        setPressedState(true);

        break;
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
      case MotionEvent.ACTION_BUTTON_RELEASE:

        setPressedState(false);

        break;
    }

    return false;
  }

  /**
   * The solid drawable takes precedence whenever it is non-null; only that style shades the text,
   * and the outline style changes just its fill.
   */
  private void setPressedState(boolean isPressed) {

    if (solidBackground != null) {

      solidBackground.setPressed(isPressed);

      int pressedTextColor = isPressed? BitmapUtils.shadeHexHalf(textColor) : textColor;

      buttonLabel.setTextColor(pressedTextColor);
    } else {
      clearBackground.setPressed(isPressed);
    }
  }

  public void setFont(int fontType) {

    Typeface typeface = NucleusTypefaceManager.getTypeface(getContext(), fontType);

    buttonLabel.setTypeface(typeface);
  }

  /**
   * Each call builds a new drawable in the current buttonColor and replaces the view background
   * with it.
   */
  public void setButtonStyle(int buttonStyle) {

    switch (buttonStyle) {
      case BUTTON_STYLE_SOLID:
        solidBackground = new SolidButtonDrawable(getContext());
        solidBackground.setBackgroundColor(buttonColor);
        setBackground(solidBackground);
        break;

      case BUTTON_STYLE_CLEAR:
        clearBackground = new ClearButtonDrawable(getContext());
        clearBackground.setBackgroundColor(buttonColor);
        setBackground(clearBackground);
        break;
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);

    // Centres the label, like the label centring in NucleusActionButton.
    int leftMargin = (getWidth() - buttonLabel.getMeasuredWidth()) / 2;
    int topMargin = (getHeight() - buttonLabel.getMeasuredHeight()) / 2;

    ViewUtil.defaultLayout(buttonLabel, leftMargin, topMargin);
  }

  public void setText(String text) {
    this.buttonLabel.setText(text);
  }

  /**
   * Drops the background and switches the label to subtitle colour at 14 sp, which scales with the
   * user's font setting, unlike the pixel size set in configureAttrs.
   */
  public void setEmptyBackground() {

    setBackground(null);

    buttonLabel.setTextColor(getResources().getColor(R.color.reset_password_subtitle_color));
    buttonLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
  }
}
