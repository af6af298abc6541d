/*
 * Adds a loading-finished callback to the two button callbacks inherited from
 * ChoiceDialogListener.
 */
package com.calnorio.asset.listeners;

public interface ConfirmationDialogListener extends ChoiceDialogListener {

    void onLoadingFinished();
}
