/*
 * A single-button alert dialog fragment. The constructors store the title, message, button text,
 * outside-touch setting and an optional click listener in fields. The framework reads those fields
 * when it builds the dialog. onCreateDialog removes the window title, sets the background and
 * applies outside-touch cancellation. onCreateView inflates the layout, applies fonts, wires the
 * button and copies in only the texts that are non-empty. Without a listener the button calls this
 * class's onClick, which dismisses the dialog.
 */
package com.calnorio.mobileapp.fragments.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.calnorio.mobileapp.R;
import com.calnorio.mobileapp.utils.ViewUtil;

/**
 * Template for any Nucleus Alert Dialog
 * Give the custom title, message and button text.
 */
public class NucleusAlertDialog extends DialogFragment implements View.OnClickListener {
    private String title;
    private String message;
    private String buttonText;
    private TextView titleTextView;
    private TextView messageTextView;
    private Button okButton;
    private View.OnClickListener onClickListener;
    /**
     * Passed to setCanceledOnTouchOutside in onCreateDialog. It stays false when the empty
     * constructor is used, so such a dialog ignores outside touches.
     */
    private boolean enableClickOutside;

    private Context context;

    /**
     * Alert dialogs will fit to the message size (to a point) but the title can expand and grow past the
     * dialog area. Empty or missing texts keep the layout's defaults.
     */
    public NucleusAlertDialog(){
    }

    /**
     * The values are kept only in fields and are never written to arguments or saved state, so
     * they exist only on this instance.
     */
    @SuppressLint("ValidFragment")
    public NucleusAlertDialog(String title, String message, String buttonText, boolean enableClickOutside, Context context) {
        this.title = title;
        this.message = message;
        this.buttonText = buttonText;
        this.enableClickOutside = enableClickOutside;
        this.context = context;
    }

    @SuppressLint("ValidFragment")
    public NucleusAlertDialog(String title, String message, String buttonText, boolean enableClickOutside, Context context,
                              View.OnClickListener onClickListener) {
        this.title = title;
        this.message = message;
        this.buttonText = buttonText;
        this.enableClickOutside = enableClickOutside;
        this.context = context;
        this.onClickListener = onClickListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Window features must be requested before the window content is set, which is why this
        // runs here and not in onCreateView.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);   //removes the unknown title
        dialog.getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.nucleus_dialog_fragment_bg));

        dialog.setCanceledOnTouchOutside(enableClickOutside);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.generic_nucleus_dialog_fragment_layout, container);
        // Both typefaces are loaded from assets on every view creation and need getActivity() to
        // be non-null, so the fragment must be attached.
        Typeface gothamBold = Typeface.createFromAsset(getActivity().getAssets(), "fonts/GothamNarrow-Medium.otf");
        Typeface gothamLight = Typeface.createFromAsset(getActivity().getAssets(), "fonts/GothamNarrow-Book.otf");

        titleTextView = (TextView) view.findViewById(R.id.dialog_title);
        titleTextView.setTypeface(gothamBold);

        messageTextView = (TextView) view.findViewById(R.id.dialog_message);
        messageTextView.setTypeface(gothamLight);

        okButton = (Button) view.findViewById(R.id.dialog_okay_button);
        okButton.setTypeface(gothamBold);
        okButton.setOnTouchListener(ViewUtil.defaultTouchListener);

        // if onClickListener defined, OK button performs that listener, default is just dismiss the dialog.
        if (onClickListener != null) {
            okButton.setOnClickListener(onClickListener);
        } else {
            okButton.setOnClickListener(this);
        }

        // A null or empty title leaves the layout's own title text in place, while a title such as
        // "Error" replaces it. The message and button text follow the same rule.
        if (!TextUtils.isEmpty(title)) {
            titleTextView.setText(title);
        }
        if (!TextUtils.isEmpty(message)) {
            messageTextView.setText(message);
        }
        if (!TextUtils.isEmpty(buttonText)) {
            okButton.setText(buttonText);
        }

        return view;
    }

    @Override
    public void onClick(View v) {
        this.dismiss();     //default OK button action
    }

    /**
     * This only has effect if called before onCreateView runs, because that is the only place the
     * listener is attached to the button.
     */
    public void setButtonClickListener(View.OnClickListener listener) {
        this.onClickListener = listener;
    }
}
