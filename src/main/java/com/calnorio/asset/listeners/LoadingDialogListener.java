/*
 * Single callback for reacting to a loading dialog being dismissed.
 */
package com.calnorio.asset.listeners;

public interface LoadingDialogListener {

    void onLoadingDialogDismiss();
}
