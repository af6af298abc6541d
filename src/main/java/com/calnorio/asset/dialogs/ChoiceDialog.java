/*
 * Two-button dialog fragment whose title, subtitle and button labels come from its argument Bundle
 * under the ARGUMENTS_EXTRA keys. onCreateDialog styles the window, and onCreateView inflates the
 * layout, wires both buttons to this and fills the texts from the arguments. Clicks are forwarded
 * to the listener set through setChoiceDialogListener; the primary click goes through
 * onPrimaryButtonClick so subclasses can add behaviour, and container and buttonContainer are open
 * to subclasses for the same reason.
 */
package com.calnorio.asset.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;

import com.calnorio.asset.R;
import com.calnorio.asset.controls.NucleusCustomButton;
import com.calnorio.asset.controls.NucleusTextView;
import com.calnorio.asset.listeners.ChoiceDialogListener;

/**
 * Base choice dialog that can be customized with a title, subtitle and button titles.
 */
public class ChoiceDialog extends DialogFragment implements View.OnClickListener {

    public static final String ARGUMENTS_EXTRA_TITLE = "fragment.argument.extra.title";
    public static final String ARGUMENTS_EXTRA_SUBTITLE = "fragment.argument.extra.subtitle";
    public static final String ARGUMENTS_EXTRA_PRIMARY_BUTTON = "fragment.argument.extra.primary_button";
    public static final String ARGUMENTS_EXTRA_SECONDARY_BUTTON = "fragment.argument.extra.secondary_button";

    private NucleusTextView titleTextView;
    private NucleusTextView subtitleTextView;
    /**
     * Layout with id loading_dialog_container; subclasses add extra views into it.
     */
    protected RelativeLayout container;
    protected View buttonContainer;

    private NucleusCustomButton primaryButton;
    private NucleusCustomButton secondaryButton;

    protected ChoiceDialogListener listener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(R.color.confirmation_dialog_background_color);
        // A stray tap outside the dialog does not close it.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.choice_dialog, container);

        titleTextView = (NucleusTextView) view.findViewById(R.id.choice_dialog_title);
        subtitleTextView = (NucleusTextView) view.findViewById(R.id.choice_dialog_subtitle);
        // Qualified with this because the container parameter shadows the field.
        this.container = (RelativeLayout) view.findViewById(R.id.loading_dialog_container);

        buttonContainer = view.findViewById(R.id.choice_dialog_buttons_container);

        primaryButton = (NucleusCustomButton) view.findViewById(R.id.choice_dialog_accept_button);
        secondaryButton = (NucleusCustomButton) view.findViewById(R.id.choice_dialog_cancel_button);

        primaryButton.setOnClickListener(this);
        secondaryButton.setOnClickListener(this);

        init();

        return view;
    }

    /**
     * Initializes the title, subtitle and button titles if the dialog is initilized with arguments.
     */
    private void init() {
        Bundle args = getArguments();
        if (args != null) {
            String title = args.getString(ARGUMENTS_EXTRA_TITLE);
            String subtitle = args.getString(ARGUMENTS_EXTRA_SUBTITLE);

            // Title and subtitle are set whenever arguments exist, so a missing key sets null text
            // instead of keeping the layout's text.
            titleTextView.setText(title);
            subtitleTextView.setText(subtitle);

            // Button labels change only when their key is present; otherwise the labels from the
            // layout stay.
            if (args.containsKey(ARGUMENTS_EXTRA_PRIMARY_BUTTON)) {
                String primaryTitle = args.getString(ARGUMENTS_EXTRA_PRIMARY_BUTTON);
                primaryButton.setText(primaryTitle);
            }
            if (args.containsKey(ARGUMENTS_EXTRA_SECONDARY_BUTTON)) {
                String secondaryTitle = args.getString(ARGUMENTS_EXTRA_SECONDARY_BUTTON);
                secondaryButton.setText(secondaryTitle);
            }
        }
    }

    /**
     * Sets the listener of the dialog.
     *
     * @param listener Listener
     */
    public void setChoiceDialogListener(ChoiceDialogListener listener) {
        this.listener = listener;
    }

    public ChoiceDialogListener getListener() {
        return listener;
    }

    @Override
    public void onClick(View view) {
        // Without a listener, clicks do nothing.
        if (listener != null) {
            if (view.equals(primaryButton)) {
                onPrimaryButtonClick();
            } else if (view.equals(secondaryButton)) {
                listener.onSecondaryButtonPressed(this);
            }
        }
    }

    /**
     * Overrides must call super so the listener still receives onPrimaryButtonPressed; the
     * listener is non-null here because onClick checks it first.
     */
    @CallSuper
    protected void onPrimaryButtonClick() {
        listener.onPrimaryButtonPressed(this);
    }

}
