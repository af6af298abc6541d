/*
 * Choice dialog that, after the primary button is pressed, hides its buttons and shows a spinner
 * until the caller reports the result through onOperationPerformed. The LoadingValidationView
 * added over the base layout then shows success or failure and, after its dismiss delay, calls
 * onValidationDismiss, which closes the dialog and notifies a ConfirmationDialogListener if one
 * was set.
 */
package com.calnorio.asset.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;

import com.calnorio.asset.R;
import com.calnorio.asset.controls.LoadingValidationView;
import com.calnorio.asset.listeners.ConfirmationDialogListener;
import com.calnorio.asset.utils.ViewUtil;

/**
 * Dialog that would perform loading after confirmation
 */
public class ConfirmationLoadingDialog extends ChoiceDialog implements View.OnClickListener, ValidationViewListener {

    public static final String TAG = ConfirmationLoadingDialog.class.getSimpleName();

    private LoadingValidationView validationView;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(R.color.confirmation_dialog_background_color);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base layout must exist first because the loading view is added into its container.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        validationView = new LoadingValidationView(getActivity());

        // Adds a custom margin to the loading view so it's laid out in the right place.
        int margin = (int)getActivity().getResources().getDimension(R.dimen.choice_dialog_action_container_margin_top);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        params.topMargin = margin;
        validationView.setLayoutParams(params);
        // Stays invisible until startLoading makes it visible.
        validationView.setVisibility(View.INVISIBLE);

        validationView.setValidationViewListener(this);

        this.container.addView(validationView);

        return view;
    }

    public void setConfirmationDialogListener(ConfirmationDialogListener listener) {
        // Stored in the base listener field, so it also receives the primary and secondary button
        // events.
        this.listener = listener;
    }

    /**
     * Must be called after onCreateView has created validationView; success selects the success or
     * the failure result view.
     */
    public void onOperationPerformed(boolean success) {
        validationView.loadingFinished(success);
    }

    @Override
    protected void onPrimaryButtonClick() {
        // The listener is told first, then the buttons fade out and the spinner starts.
        super.onPrimaryButtonClick();
        ViewUtil.translationFadeAnimation(getActivity(), buttonContainer, false, null);
        validationView.startLoading();
    }

    @Override
    public void onValidationDismiss() {
        this.dismiss();
        // The cast is needed because a plain ChoiceDialogListener set through
        // setChoiceDialogListener has no onLoadingFinished.
        if (listener != null && listener instanceof ConfirmationDialogListener) {
            ((ConfirmationDialogListener)listener).onLoadingFinished();
        }
    }
}
