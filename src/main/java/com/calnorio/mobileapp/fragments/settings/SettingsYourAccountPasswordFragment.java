/*
 * Lets the signed-in user change their password from settings using three masked fields, each with
 * a show/hide eye toggle and an underline that turns blue while focused. onCreateView builds the
 * views and then wires the listeners. Every text edit re-runs verifyFields, which enables the
 * action button only when the new and confirmation fields are non-empty and equal in length.
 * performAction, the superclass's action hook, sends the update through MyUser only when both new
 * values match exactly. onSuccess then shows a toast and returns to the account screen.
 */
package com.calnorio.mobileapp.fragments.settings;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.calnorio.asset.controls.NucleusTextView;
import com.calnorio.data.MyUser;
import com.calnorio.data.exceptions.NucleusInputInvalidException;
import com.calnorio.data.interfaces.NucleusCallback;
import com.calnorio.mobileapp.R;
import com.calnorio.mobileapp.utils.BitmapUtils;
import com.calnorio.mobileapp.utils.NucleusTypefaceManager;
import com.calnorio.mobileapp.utils.ViewUtil;
import com.calnorio.mobileapp.views.NucleusActionButton;

/**
 * Acts as its own click and focus listener, and as the NucleusCallback passed to
 * updateUserPassword, so the update's outcome comes back to this fragment.
 */
public class SettingsYourAccountPasswordFragment extends SettingsActionFragment implements View.OnClickListener, NucleusCallback,
        View.OnFocusChangeListener {
    private static final String TAG = "SettingsChangePassword";

    /**
     * Returned by getScreenName as this screen's analytics name.
     */
    private static final String ANALYTICS_SCREEN_NAME = "settings_change_password";

    private FrameLayout backButton;
    private NucleusTextView forgotPasswordButton;
    private NucleusActionButton passwordActionButton;
    private NucleusTextView errorMessageTextView;

    private EditText currentPasswordField;
    private FrameLayout showCurrentPasswordToggleBtn;
    private ImageView showCurrentPasswordToggle;
    private View currentPasswordLine;

    private EditText newPasswordField;
    private FrameLayout showNewPasswordToggleBtn;
    private ImageView showNewPasswordToggle;
    private View newPasswordLine;

    private EditText verifyPasswordField;
    private FrameLayout showVerifyPasswordToggleBtn;
    private ImageView showVerifyPasswordToggle;
    private View verifyPasswordLine;

    /**
     * Eye icons are built once in initView: the on state is the same drawable masked blue, and the
     * off state is the plain drawable. togglePasswordVisibility swaps between them.
     */
    private Bitmap showPasswordOnBitmap;
    private Bitmap showPasswordOffBitmap;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.settings_your_account_password, container, false);

        // initView must run first because registerListeners attaches to the fields it assigns; in
        // the other order those fields would still be null.
        initView(view);
        registerListeners();

        return view;
    }

    private void initView(View view) {
        backButton = (FrameLayout) view.findViewById(R.id.password_account_fragment_back_button_container);

        forgotPasswordButton = (NucleusTextView) view.findViewById(R.id.settings_your_account_password_forgot_password_btn);

        passwordActionButton = (NucleusActionButton) view.findViewById(R.id.settings_your_account_password_action_button);
        // Starts disabled; only verifyFields, run from the text watchers, turns it on.
        passwordActionButton.setEnabled(false);
        passwordActionButton.populate(getResources().getString(R.string.settings_change_password));

        currentPasswordField = (EditText) view.findViewById(R.id.settings_your_account_password_edittext);
        // All three fields start masked. togglePasswordVisibility treats only the exact
        // visible-password type as shown, so this starting value reads as hidden.
        currentPasswordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        currentPasswordField.setTypeface(NucleusTypefaceManager.getTypeface(getSettingsActivity(), NucleusTypefaceManager.BOOK_FONT));
        currentPasswordField.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);

        currentPasswordLine = view.findViewById(R.id.password_input_line);

        showCurrentPasswordToggleBtn = (FrameLayout) view.findViewById(R.id.settings_your_account_password_show_password_btn);
        showCurrentPasswordToggle = (ImageView) view.findViewById(R.id.settings_your_account_password_show_password_btn_icon);

        newPasswordField = (EditText) view.findViewById(R.id.settings_your_account_new_password_edittext);
        newPasswordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        newPasswordField.setTypeface(NucleusTypefaceManager.getTypeface(getSettingsActivity(), NucleusTypefaceManager.BOOK_FONT));
        newPasswordField.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);

        newPasswordLine = view.findViewById(R.id.new_password_input_line);

        showNewPasswordToggleBtn = (FrameLayout) view.findViewById(R.id.settings_your_account_new_password_show_password_btn);
        showNewPasswordToggle = (ImageView) view.findViewById(R.id.settings_your_account_new_password_show_password_btn_icon);

        verifyPasswordField = (EditText) view.findViewById(R.id.settings_your_account_verify_password_edittext);
        verifyPasswordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        verifyPasswordField.setTypeface(NucleusTypefaceManager.getTypeface(getSettingsActivity(), NucleusTypefaceManager.BOOK_FONT));
        verifyPasswordField.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);

        verifyPasswordLine = view.findViewById(R.id.verify_password_input_line);

        showVerifyPasswordToggleBtn = (FrameLayout) view.findViewById(R.id.settings_your_account_verify_password_show_password_btn);
        showVerifyPasswordToggle = (ImageView) view.findViewById(R.id.settings_your_account_verify_password_show_password_btn_icon);

        errorMessageTextView = (NucleusTextView) view.findViewById(R.id.settings_your_account_password_error_textview);

        showPasswordOnBitmap = BitmapUtils.getColorMaskedBitmapRawColor(getResources(), R.drawable.view_password_icn, getResources().getColor(R.color.nucleus_blue));
        showPasswordOffBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.view_password_icn);
    }

    private void registerListeners() {
        backButton.setOnTouchListener(ViewUtil.navButtonTouchListener);
        backButton.setOnClickListener(this);

        forgotPasswordButton.setOnTouchListener(ViewUtil.defaultTouchListener);
        forgotPasswordButton.setOnClickListener(this);

        currentPasswordField.setOnFocusChangeListener(this);
        // Each watcher is tied to its own field's eye icon, but all three re-run verifyFields.
        currentPasswordField.addTextChangedListener(new PasswordTextWatcher(showCurrentPasswordToggle));

        showCurrentPasswordToggleBtn.setOnClickListener(this);

        newPasswordField.setOnFocusChangeListener(this);
        newPasswordField.addTextChangedListener(new PasswordTextWatcher(showNewPasswordToggle));

        showNewPasswordToggleBtn.setOnClickListener(this);

        verifyPasswordField.setOnFocusChangeListener(this);
        verifyPasswordField.addTextChangedListener(new PasswordTextWatcher(showVerifyPasswordToggle));

        showVerifyPasswordToggleBtn.setOnClickListener(this);
    }

    @Override
    public String getBackstackFlag() {
        // Uses the simple class name, so every instance of this fragment shares one back-stack
        // flag.
        return SettingsYourAccountPasswordFragment.class.getSimpleName();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.password_account_fragment_back_button_container:
                back();
                break;
            case R.id.settings_your_account_password_forgot_password_btn:
                getSettingsActivity().displayForgotPasswordDialog();
                break;
            case R.id.settings_your_account_password_show_password_btn:
                togglePasswordVisibility(currentPasswordField, showCurrentPasswordToggle);
                break;
            case R.id.settings_your_account_new_password_show_password_btn:
                togglePasswordVisibility(newPasswordField, showNewPasswordToggle);
                break;
            case R.id.settings_your_account_verify_password_show_password_btn:
                togglePasswordVisibility(verifyPasswordField, showVerifyPasswordToggle);
                break;
            // Ids not handled here fall through to the superclass's onClick.
            default:
                super.onClick(v);
                break;
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // when focused, switch the bottom bars to nucleus blue color, otherwise set to the
        // settings section divider color
        int color;
        if (hasFocus) {
            color = getResources().getColor(R.color.nucleus_blue);
        } else {
            color = getResources().getColor(R.color.settings_divider);
        }

        // Only the three fields register this listener; any other id leaves the underlines
        // unchanged.
        switch (v.getId()) {
            case R.id.settings_your_account_password_edittext:
                currentPasswordLine.setBackgroundColor(color);
                break;
            case R.id.settings_your_account_new_password_edittext:
                newPasswordLine.setBackgroundColor(color);
                break;
            case R.id.settings_your_account_verify_password_edittext:
                verifyPasswordLine.setBackgroundColor(color);
                break;
        }
    }

    /**
     * These overrides hand the superclass this screen's action button, error text view and default
     * error string.
     */
    @Override
    protected NucleusActionButton getActionButton() {
        return passwordActionButton;
    }

    @Override
    protected NucleusTextView getErrorMessageTextView() {
        return errorMessageTextView;
    }

    @Override
    protected String getDefaultErrorMessage() {
        return getString(R.string.settings_your_account_password_error);
    }

    @Override
    public String getScreenName() {
        return ANALYTICS_SCREEN_NAME;
    }

    /**
     * Shows an eye icon only while its field holds something other than whitespace, and re-checks
     * the action button on every edit.
     */
    private class PasswordTextWatcher implements TextWatcher {
        private ImageView showPasswordImageView;

        public PasswordTextWatcher(ImageView showPasswordImageView) {
            this.showPasswordImageView = showPasswordImageView;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Trimmed, so a field of only spaces, e.g. three spaces, still hides the icon, though
            // verifyFields counts those untrimmed spaces as content.
            String textValue = s.toString().trim();

            int visibility = textValue.isEmpty() ? View.INVISIBLE : View.VISIBLE;
            showPasswordImageView.setVisibility(visibility);

            verifyFields();
        }
    }

    /**
     * Contents are not compared here, so "abc" and "xyz" (3 == 3) enable the button and
     * performAction then rejects them. The current-password field plays no part in enabling.
     */
    private void verifyFields() {
        boolean enableActionButton = !newPasswordField.getText().toString().isEmpty() && !verifyPasswordField.getText().toString()
                .isEmpty() && newPasswordField.getText().toString().length() == verifyPasswordField.getText().toString().length();

        passwordActionButton.setEnabled(enableActionButton);
    }

    private void togglePasswordVisibility(EditText passwordEditText, ImageView showPasswordImageView) {
        // Shown only when the type is exactly text plus visible-password. The initial text plus
        // password type reads as hidden, so the first tap reveals the text and sets the blue icon.
        boolean isShowing = passwordEditText.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);

        int inputType = isShowing ? (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD) : (InputType
                .TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        Bitmap iconBitmap = isShowing ? showPasswordOffBitmap : showPasswordOnBitmap;

        passwordEditText.setInputType(inputType);
        // Changing a field's input type to or from a password variation can swap in a different
        // typeface, so the book font is set again.
        passwordEditText.setTypeface(NucleusTypefaceManager.getTypeface(getSettingsActivity(), NucleusTypefaceManager.BOOK_FONT));
        // Puts the cursor back at the end of the text after the type change.
        passwordEditText.setSelection(passwordEditText.getText().length());

        passwordEditText.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);

        showPasswordImageView.setImageBitmap(iconBitmap);
    }

    @Override
    public void performAction() throws NucleusInputInvalidException {
        MyUser.getGlobal().getEmail();
        String oldPassword = currentPasswordField.getText().toString();
        String newPassword = newPasswordField.getText().toString();
        String verifyPassword = verifyPasswordField.getText().toString();

        // Exact, case-sensitive comparison of the untrimmed text. Only on a match are the old and
        // new values sent, with this fragment as the callback.
        if (newPassword.equals(verifyPassword)) {
            MyUser.getGlobal().updateUserPassword(oldPassword, newPassword, this);
        } else {
            onFailure(null);
            // Written after onFailure(null), so any text that call puts in the error view is
            // replaced by the mismatch message.
            String errorMessage = getResources().getString(R.string.the_two_passwords_do_not_match_try_again);
            errorMessageTextView.setText(errorMessage);
        }
    }

    @Override
    public void onSuccess() {
        // Superclass handling runs before the toast and the return to the account screen.
        super.onSuccess();

        Toast.makeText(getSettingsActivity(), "Password updated successfully!", Toast.LENGTH_LONG).show();
        getSettingsActivity().goToAccountFragment();
    }
}
