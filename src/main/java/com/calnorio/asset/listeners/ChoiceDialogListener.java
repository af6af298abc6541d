/*
 * Callbacks through which a ChoiceDialog reports a primary or secondary button press.
 */
package com.calnorio.asset.listeners;

import com.calnorio.asset.dialogs.ChoiceDialog;

public interface ChoiceDialogListener {

    void onPrimaryButtonPressed(ChoiceDialog dialog);

    void onSecondaryButtonPressed(ChoiceDialog dialog);
}
