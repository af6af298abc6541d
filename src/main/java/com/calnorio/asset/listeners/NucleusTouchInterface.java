/*
 * Callbacks that NucleusTouchListener calls to show or clear a view's pressed look.
 */
package com.calnorio.asset.listeners;

import android.view.View;

public interface NucleusTouchInterface {

    void onTouchIn(View v);

    void onTouchOut(View v);
}
