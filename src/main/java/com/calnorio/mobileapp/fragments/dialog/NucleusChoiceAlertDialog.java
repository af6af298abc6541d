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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calnorio.mobileapp.R;
import com.calnorio.mobileapp.utils.ViewUtil;
import com.calnorio.mobileapp.views.NucleusButton;

/**
 * Template for any Nucleus Positive and Negative Button Alert Dialog
 * Give the custom title, message and button texts.
 */
public class NucleusChoiceAlertDialog extends DialogFragment implements View.OnClickListener {
    private String title;
    private String message;
    private String positiveButtonText;
    private String negativeButtonText;
    private TextView titleTextView;
    private TextView messageTextView;
    private NucleusButton positiveButton;
    private NucleusButton negativeButton;
    /* listener for both choice buttons */
    private View.OnClickListener onClickListener;
    /* whether a touch outside the dialog cancels it */
    private boolean enableClickOutside;
    /**
     * This is read only in onCreateView, so setDiscourageSecondChoice must be called before the
     * dialog is shown.
     */
    private boolean discourageSecondChoice = false;
    private Context context;

    /* Alert dialogs will fit to the message size (to a point) but the title can expand and grow past the
    dialog area.
     */
    public NucleusChoiceAlertDialog(){
    }

    /**
     * Alert dialogs will fit to the message size (to a point) but the title can expand and grow past the
     * dialog area.
     * @param context
     * @param title
     * @param message
     * @param positiveButtonText
     * @param negativeButtonText
     * @param enableClickOutside
     * @param onClickListener listener for both buttons
     */
    @SuppressLint("ValidFragment")
    public NucleusChoiceAlertDialog(Context context, String title, String message, String positiveButtonText, String negativeButtonText,
                                    boolean enableClickOutside, View.OnClickListener onClickListener) {
        this.title = title;
        this.message = message;
        this.positiveButtonText = positiveButtonText;
        this.negativeButtonText = negativeButtonText;
        this.enableClickOutside = enableClickOutside;
        this.context = context;
        this.onClickListener = onClickListener;
    }

    /**
     * A dialog the system recreates (e.g. on rotation) comes through the empty constructor; it
     * takes back its texts and settings here. Its listener can't be kept, so its buttons then
     * close it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            title = savedInstanceState.getString("title");
            message = savedInstanceState.getString("message");
            positiveButtonText = savedInstanceState.getString("positiveButtonText");
            negativeButtonText = savedInstanceState.getString("negativeButtonText");
            enableClickOutside = savedInstanceState.getBoolean("enableClickOutside");
            discourageSecondChoice = savedInstanceState.getBoolean("discourageSecondChoice");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("title", title);
        outState.putString("message", message);
        outState.putString("positiveButtonText", positiveButtonText);
        outState.putString("negativeButtonText", negativeButtonText);
        outState.putBoolean("enableClickOutside", enableClickOutside);
        outState.putBoolean("discourageSecondChoice", discourageSecondChoice);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestFeature must run before the window gets its content, which is why it sits in
        // onCreateDialog.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);   //removes the unknown title
        dialog.getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.nucleus_dialog_fragment_bg));

        // This covers only touches outside the dialog. The back key still cancels it.
        dialog.setCanceledOnTouchOutside(enableClickOutside);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.generic_nucleus_choice_dialog_fragment_layout, container);
        Typeface gothamBold = Typeface.createFromAsset(getActivity().getAssets(), "fonts/GothamNarrow-Medium.otf");
        Typeface gothamLight = Typeface.createFromAsset(getActivity().getAssets(), "fonts/GothamNarrow-Book.otf");

        titleTextView = (TextView) view.findViewById(R.id.dialog_title);
        titleTextView.setTypeface(gothamBold);

        messageTextView = (TextView) view.findViewById(R.id.dialog_message);
        messageTextView.setTypeface(gothamLight);

        positiveButton = (NucleusButton) view.findViewById(R.id.dialog_positive_button);
        negativeButton = (NucleusButton) view.findViewById(R.id.dialog_negative_button);

        // discourage the positive choice: show it as a text button below the negative one.
        if (discourageSecondChoice){
            positiveButton.setEmptyBackground();
            // create a custom layout rule.
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.BELOW, R.id.dialog_negative_button);
            lp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            // getDimensionPixelSize converts the dimension to whole pixels for the top margin
            // only.
            lp.setMargins(0, getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin), 0, 0);

            positiveButton.setLayoutParams(lp);
            // Moving the button below the negative one changes the content height, so the root is
            // made to wrap it.
            ViewUtil.wrapContentRL(view);   // let the root layout wrap its new content.
        }

        // set onClickListener
        if (onClickListener != null) {
            positiveButton.setOnClickListener(onClickListener);
            negativeButton.setOnClickListener(onClickListener);
        } else {
            positiveButton.setOnClickListener(this);
            negativeButton.setOnClickListener(this);
        }

        if (!TextUtils.isEmpty(title)) {
            titleTextView.setText(title);
        }
        if (!TextUtils.isEmpty(message)) {
            messageTextView.setText(message);
        }
        // Null or empty button texts keep the layout's labels.
        if (!TextUtils.isEmpty(positiveButtonText)) {
            positiveButton.setText(positiveButtonText);
        }
        if (!TextUtils.isEmpty(negativeButtonText)) {
            negativeButton.setText(negativeButtonText);
        }
        return view;
    }

    @Override
    public void onClick(View v) {
        this.dismiss();
    }

    /**
     * This takes effect only if called before onCreateView.
     */
    public void setButtonClickListener(View.OnClickListener listener) {
        this.onClickListener = listener;
    }

    public void setDiscourageSecondChoice(boolean discourageSecondChoice){
        this.discourageSecondChoice = discourageSecondChoice;
    }
}
