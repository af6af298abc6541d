package com.calnorio.asset.dialogs;

/**
 * Listener for the loading validation view.
 */
public interface ValidationViewListener {

    /**
     * Invoked when the loading confirmation is dismissed.
     */
    void onValidationDismiss();

}
