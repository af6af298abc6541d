/*
 * Base for settings screens that run one action from a button and report how it went. A click on
 * the action button hides the keyboard and any earlier error, starts the button's loading
 * animation, then calls the subclass's performAction. The feedback subclass passes this fragment
 * as the NucleusCallback, so onSuccess, onFailure or onError end the loading state with the
 * matching result. Input that performAction rejects at once is caught and shown as a string
 * resource named after its error code.
 */
package com.calnorio.mobileapp.fragments.settings;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.calnorio.asset.controls.NucleusTextView;
import com.calnorio.data.exceptions.NucleusInputInvalidException;
import com.calnorio.data.interfaces.NucleusCallback;
import com.calnorio.mobileapp.R;
import com.calnorio.mobileapp.utils.NetworkUtil;
import com.calnorio.mobileapp.utils.ViewUtil;
import com.calnorio.mobileapp.views.NucleusActionButton;

public abstract class SettingsActionFragment extends SettingsFragment implements View.OnClickListener, NucleusCallback {

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // The subclass must already hold its button and error view here; the feedback screen finds
        // them in onCreateView, which runs before this method.
        super.onViewCreated(view, savedInstanceState);
        // set button listener
        getActionButton().setOnClickListener(this);

        // set message text view
        getErrorMessageTextView().setVisibility(View.GONE);
    }

    private void onActionButtonClicked() {
        getSettingsActivity().hideKeyboard();
        // Clearing the last message before loading starts means a retry never shows an old error
        // while the new attempt is running.
        getErrorMessageTextView().setVisibility(View.GONE);
        getActionButton().animateLoading();
        try {
            performAction();
        } catch (NucleusInputInvalidException e) {
            onInvalidInputError(e.getErrorCode());
        }
    }

    //
    //  Methods for OnClickListener
    //
    @Override
    public void onClick(View v) {
        onActionButtonClicked();
    }

    //
    // Methods for NucleusCallback
    //
    @Override
    public void onSuccess() {
        getActionButton().onLoadingFinished(NucleusActionButton.ON_SUCCESS);
    }

    @Override
    public void onFailure(String errorMsg) {
        getActionButton().onLoadingFinished(NucleusActionButton.ON_FAILURE);
        getErrorMessageTextView().setVisibility(View.VISIBLE);
        // The text shown depends on connectivity at the moment of failure: with a network it is
        // the subclass's default message, and without one it is the generic no-connection string.
        // errorMsg is not displayed.
        String message = NetworkUtil.isNetworkAvailable(getSettingsActivity()) ? getDefaultErrorMessage() : getString(R.string.str_internet_connection);
        getErrorMessageTextView().setText(message);
    }

    @Override
    public void onError(int errorCode, String errorMsg) {
        getActionButton().onLoadingFinished(NucleusActionButton.ON_ERROR);
        // Unlike onFailure, the message supplied with the error is shown as it arrives.
        getErrorMessageTextView().setText(errorMsg);
        getErrorMessageTextView().setVisibility(View.VISIBLE);
    }

    private void onInvalidInputError(int errorCode) {
        getActionButton().onLoadingFinished(NucleusActionButton.ON_ERROR);
        // Builds a resource name from the code, so code 12 gives error_message_12, then looks up
        // that name's id among the R.string fields through ViewUtil.
        String varName = "error_message_" + errorCode;
        int msgResId = ViewUtil.getResId(varName, R.string.class);
        getErrorMessageTextView().setText(getString(msgResId));
        getErrorMessageTextView().setVisibility(View.VISIBLE);
    }


    //
    // Abstract methods to be implemented
    //
    protected abstract NucleusActionButton getActionButton();

    protected abstract NucleusTextView getErrorMessageTextView();

    protected abstract String getDefaultErrorMessage();

    protected abstract void performAction() throws NucleusInputInvalidException;
}
