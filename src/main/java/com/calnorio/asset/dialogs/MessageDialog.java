/*
 * Plain dialog with a title, a subtitle and a single close button, laid out from
 * dialog_message_view; its texts are set by resource id, and a click on the button dismisses it.
 */
package com.calnorio.asset.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;

import com.calnorio.asset.R;
import com.calnorio.asset.controls.NucleusCustomButton;
import com.calnorio.asset.controls.NucleusTextView;

public class MessageDialog extends Dialog implements View.OnClickListener {

    private NucleusCustomButton closeButton;
    private NucleusTextView subtitleTextView;
    private NucleusTextView titleTextView;

    public MessageDialog(Context context) {
        super(context);
        init();
    }

    public MessageDialog(Context context, int themeResId) {
        super(context, themeResId);
        init();
    }

    protected MessageDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        init();
    }

    private void init() {
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The window feature has to be requested before setContentView, since Android rejects
        // feature requests once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_message_view);

        titleTextView = (NucleusTextView) findViewById(R.id.message_dialog_view_title);
        subtitleTextView = (NucleusTextView) findViewById(R.id.message_dialog_view_subtitle);
        closeButton = (NucleusCustomButton) findViewById(R.id.message_dialog_view_close_button);

        closeButton.setOnClickListener(this);
    }

    @Override
    public void setTitle(int resId) {
        // Overrides the window title setter to write into the layout's own title view, because the
        // window has no title bar.
        titleTextView.setText(resId);
    }

    public void setSubtitle(int resId) {
        subtitleTextView.setText(resId);
    }

    public void setButtonText(int resId) {
        closeButton.setText(resId);
    }

    @Override
    public void onClick(View view) {
        // Only the close button is wired to this listener, so dismissing is its sole action.
        dismiss();
    }
}
