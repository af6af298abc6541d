/*
 * Lets the signed-in user change their account email by typing a new address and their password.
 * The current email is read from MyUser once in onCreate and is used both for display and for
 * deciding when the action button is enabled. The button stays disabled until the new-address
 * field holds something non-empty and different. Views are looked up and listeners wired in
 * onCreateView, so both are in place before any event arrives. The SettingsActionFragment base
 * gets the button, error label and fallback error text through overrides. performAction submits
 * the change with this fragment as the callback object, and onSuccess notifies the family, shows a
 * toast and returns to the account screen.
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.calnorio.asset.controls.NucleusEditText;
import com.calnorio.asset.controls.NucleusTextView;
import com.calnorio.communication.NucleusCommunication;
import com.calnorio.data.Family;
import com.calnorio.data.MyUser;
import com.calnorio.data.exceptions.NucleusInputInvalidException;
import com.calnorio.mobileapp.R;
import com.calnorio.mobileapp.utils.BitmapUtils;
import com.calnorio.mobileapp.utils.NucleusTypefaceManager;
import com.calnorio.mobileapp.utils.ViewUtil;
import com.calnorio.mobileapp.views.NucleusActionButton;

public class SettingsYourAccountEmailFragment
    extends SettingsActionFragment
    implements View.OnClickListener, TextWatcher, View.OnFocusChangeListener
{
    private final static String ANALYTICS_SCREEN_NAME = "settings_change_email";
    /**
     * Simple class name, also returned by getBackstackFlag as this screen's back-stack flag.
     */
    private final static String TAG = SettingsYourAccountEmailFragment.class.getSimpleName();

    private FrameLayout        backButton;
    private NucleusTextView    currentEmailTextView;
    private NucleusEditText    newEmailEditText;
    private NucleusActionButton emailActionButton;
    private NucleusEditText    passwordEditText;
    private View passwordLine;
    private View newEmailLine;
    private FrameLayout        showPasswordToggleBtn;
    private NucleusTextView    forgotPasswordBtn;
    private ImageView          showPasswordToggleBtnIcon;
    /**
     * Whether the password is currently shown as plain text. It starts false to match the masked
     * input type set in initViews, and togglePasswordVisibility reads it before flipping it.
     */
    private boolean            isPasswordVisible   = false;
    /**
     * Icons for the show-password toggle, decoded once in initViews. The "on" bitmap is the same
     * drawable color-masked with nucleus_blue; the "off" bitmap is the plain drawable.
     */
    private Bitmap showPasswordOnBitmap;
    private Bitmap showPasswordOffBitmap;
    /**
     * Email snapshot taken in onCreate. It fills the current-email label and the hint, and
     * afterTextChanged compares against it, so it keeps its value if the global user changes while
     * this screen is open.
     */
    private String             email;
    private NucleusTextView    errorMessageTextView;
    /**
     * Overwritten from the new-email field each time performAction runs; it starts empty.
     */
    private String             newEmail            = "";

	public SettingsYourAccountEmailFragment ()
    {
	}

	@Override
	public void onCreate(@Nullable Bundle b)
	{
        super.onCreate(b);
        // Read in onCreate, which runs before onCreateView, so the value is ready when initViews
        // uses it for the label and hint.
        email = MyUser.getGlobal().getEmail();
	}

    @Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.settings_your_account_email, container, false);

		// Views must be assigned before registerListeners attaches listeners to them.
		initViews(view);
		registerListeners();

		return view;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

	}

	@Override
	public String getBackstackFlag()
	{
		return TAG;
	}

    private void initViews(View view)
    {
        backButton                 = (FrameLayout) view.findViewById(R.id.email_account_fragment_back_button_container);
        passwordEditText           = (NucleusEditText) view.findViewById(R.id.settings_your_account_email_password_edittext);
        passwordEditText.setHint(getResources().getString(R.string.password_your_account));
        // TYPE_TEXT_VARIATION_PASSWORD masks the characters, which matches isPasswordVisible
        // starting as false.
        passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // The typeface is set after the input type, because a password input type can switch the
        // field to a monospace face.
        passwordEditText.setTypeface(NucleusTypefaceManager.getTypeface(getSettingsActivity(), NucleusTypefaceManager.BOOK_FONT));
        passwordEditText.setTextAlignment(TextView.TEXT_ALIGNMENT_VIEW_START);
        passwordLine               = view.findViewById(R.id.password_input_line);
        showPasswordToggleBtn      = (FrameLayout) view.findViewById(R.id.settings_your_account_email_show_password_btn);
        showPasswordToggleBtnIcon  = (ImageView) view.findViewById(R.id.settings_your_account_show_password_btn_icon);
        forgotPasswordBtn          = (NucleusTextView) view.findViewById(R.id.settings_your_account_email_forgot_password_btn);
        currentEmailTextView       = (NucleusTextView) view.findViewById(R.id.settings_your_account_current_email_textview);
        currentEmailTextView.setText(email);
        newEmailEditText           = (NucleusEditText) view.findViewById(R.id.settings_your_account_email_edittext);
        // The current email doubles as the hint, which shows while the field is empty.
        newEmailEditText.setHint(email);
        newEmailEditText.setTextAlignment(TextView.TEXT_ALIGNMENT_VIEW_START);
        newEmailLine               = view.findViewById(R.id.email_input_line);
        emailActionButton          = (NucleusActionButton) view.findViewById(R.id.settings_your_account_email_action_button);
        // The button starts disabled; only afterTextChanged turns it on, once a different,
        // non-empty address is typed.
        emailActionButton.setEnabled(false);
        emailActionButton.populate(getResources().getString(R.string.change_email_button));
        errorMessageTextView       = (NucleusTextView) view.findViewById(R.id.settings_your_account_email_error_textview);

        showPasswordOnBitmap = BitmapUtils.getColorMaskedBitmapRawColor(getResources(),
                                                                        R.drawable.view_password_icn,
                                                                        getResources().getColor(R.color.nucleus_blue));
        showPasswordOffBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.view_password_icn);
    }

    private void registerListeners()
    {
        // Touch and click are set separately; clicks come back to onClick, which dispatches on the
        // view id.
        backButton.setOnTouchListener(ViewUtil.navButtonTouchListener);
        backButton.setOnClickListener(this);
        passwordEditText.setOnFocusChangeListener(this);
        forgotPasswordBtn.setOnTouchListener(ViewUtil.defaultTouchListener);
        forgotPasswordBtn.setOnClickListener(this);
        newEmailEditText.addTextChangedListener(this);
        newEmailEditText.setOnFocusChangeListener(this);
        showPasswordToggleBtn.setOnClickListener(this);
    }

    ////////////////////////////////////////////////////////////////////////////
    // Event Handlers                                                         //
    ////////////////////////////////////////////////////////////////////////////

    private void togglePasswordVisibility()
    {
        // Builds the input type for the state being switched to: if the password is visible now,
        // it is masked next; if hidden now, it is shown next. For example, on the first press
        // isPasswordVisible is false, so the field gets VISIBLE_PASSWORD and the blue icon.
        int inputType = InputType.TYPE_CLASS_TEXT;

        if (isPasswordVisible)
            inputType |= InputType.TYPE_TEXT_VARIATION_PASSWORD;
        else
            inputType |= InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;

        Bitmap iconBitmap;

        if (isPasswordVisible)
            iconBitmap = showPasswordOffBitmap;
        else
            iconBitmap = showPasswordOnBitmap;

        passwordEditText.setInputType(inputType);
        // Reapplied because changing the input type can reset the typeface.
        passwordEditText.setTypeface(NucleusTypefaceManager.getTypeface(getSettingsActivity(), NucleusTypefaceManager.BOOK_FONT));
        // Puts the cursor after the existing characters once the input type has changed.
        passwordEditText.setSelection(passwordEditText.getText().length());
        showPasswordToggleBtnIcon.setImageBitmap(iconBitmap);
        // Flipped last because both branches above must read the state from before the toggle.
        isPasswordVisible = !isPasswordVisible;
    }

    ////////////////////////////////////////////////////////////////////////////
    // TextWatcher                                                            //
    ////////////////////////////////////////////////////////////////////////////

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
        /* Empty */
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
        /* Empty */
    }

    @Override
    public void afterTextChanged(Editable s)
    {
        // Do not enable button if email is equal to current or empty
        boolean buttonEnabled = !s.toString().equals(email) && !s.toString().isEmpty();
        emailActionButton.setEnabled(buttonEnabled);
    }

    ////////////////////////////////////////////////////////////////////////////
    // OnClick Listener                                                       //
    ////////////////////////////////////////////////////////////////////////////

    @Override
    public void onClick(View v)
    {
        // Dispatches on the view id; the action button and any other id fall through to the base
        // class onClick.
        switch(v.getId())
        {
            case R.id.email_account_fragment_back_button_container:
                back();
                break;
            case R.id.settings_your_account_email_forgot_password_btn:
                // Forgot-password is handed to the hosting settings activity, which shows its
                // dialog.
                getSettingsActivity().displayForgotPasswordDialog();
                break;
            case R.id.settings_your_account_email_show_password_btn:
                togglePasswordVisibility();
                break;
            default:
                super.onClick(v);
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    // OnFocusChange Listener                                                 //
    ////////////////////////////////////////////////////////////////////////////

    @Override
    public void onFocusChange(View v, boolean hasFocus)
    {
        int lineColor;

        // The underline is blue while its field has focus and settings_divider otherwise.
        if (hasFocus)
            lineColor = getResources().getColor(R.color.nucleus_blue);
        else
            lineColor = getResources().getColor(R.color.settings_divider);

        // Only the underline under the field whose focus changed is recolored; other ids are
        // ignored.
        switch (v.getId())
        {
            case R.id.settings_your_account_email_password_edittext:
                passwordLine.setBackgroundColor(lineColor);
                break;

            case R.id.settings_your_account_email_edittext:
                newEmailLine.setBackgroundColor(lineColor);
                break;
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    // Overridden Methods                                                     //
    ////////////////////////////////////////////////////////////////////////////

    @Override
    protected NucleusActionButton getActionButton()
    {
        // These three overrides give the SettingsActionFragment base this screen's button, error
        // label and fallback error text.
        return emailActionButton;
    }

    @Override
    protected NucleusTextView getErrorMessageTextView()
    {
        return errorMessageTextView;
    }

    @Override
    protected String getDefaultErrorMessage()
    {
        return getString(R.string.settings_your_account_email_error);
    }

    @Override
    public String getScreenName()
    {
        return ANALYTICS_SCREEN_NAME;
    }

    @Override
    public void performAction() throws NucleusInputInvalidException
    {
        // The old email is re-read from MyUser here, not taken from the email snapshot; the
        // password is sent as typed, with no emptiness check in this method.
        newEmail = newEmailEditText.getText().toString();

        String password = passwordEditText.getText().toString();
        String oldEmail = MyUser.getGlobal().getEmail();

        // This fragment is passed as the callback object for the update.
        MyUser.getGlobal().updateUserEmail(oldEmail, newEmail, password, this);
    }

    @Override
    public void onSuccess()
    {
        // Base success handling runs first, then the family-wide notification, the toast and the
        // navigation.
        super.onSuccess();

        // Sends a family-data-changed message keyed by the global Family's id.
        NucleusCommunication.GetGlobal().sendFamilyDataChanged(Family.getGlobal().getId());
        Toast.makeText(getSettingsActivity(), "Email updated successfully!", Toast.LENGTH_LONG).show();
        getSettingsActivity().goToAccountFragment();
    }
}
