/*
 * Lets the user edit their first and last name. The original names are captured from MyUser in
 * onCreate and written into two fields. checkForOverallChanges then compares the fields on every
 * edit and enables the action button only when something differs and neither field is blank.
 * performAction sends both fields to MyUser.updateUserName with this fragment as the callback
 * object. onSuccess returns to the account screen, shows a toast and notifies connected peers. The
 * button, error label and fallback message reach the SettingsActionFragment base through
 * overrides.
 */
package com.calnorio.mobileapp.fragments.settings;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.calnorio.asset.controls.NucleusTextView;
import com.calnorio.communication.NucleusCommunication;
import com.calnorio.data.MyUser;
import com.calnorio.data.exceptions.NucleusInputInvalidException;
import com.calnorio.mobileapp.R;
import com.calnorio.mobileapp.utils.ViewUtil;
import com.calnorio.mobileapp.views.NucleusActionButton;

public class SettingsYourAccountNameFragment
    extends SettingsActionFragment
    implements View.OnClickListener,
               TextWatcher,
               View.OnFocusChangeListener
{
    private final static String TAG                    = SettingsYourAccountNameFragment.class.getSimpleName();
    private final static String ANALYTICS_SCREEN_NAME  = "settings_change_name";

    /**
     * Names as they were when the screen was created; checkForOverallChanges compares the fields
     * against this baseline.
     */
    private String              firstName;
    private String              lastName;

    private EditText firstNameEditText;
    private EditText lastNameEditText;
    private FrameLayout backButton;
    private NucleusActionButton nameActionButton;
    private View firstNameLine;
    private View lastNameLine;
    private NucleusTextView errorTextView;

	public SettingsYourAccountNameFragment ()
    {
	}

	@Override
	public void onCreate(@Nullable Bundle b)
	{
        super.onCreate(b);

        // Read in onCreate so the values exist before initView prefills the fields.
        firstName = MyUser.getGlobal().getFirstName();
        lastName  = MyUser.getGlobal().getLastName();
	}

    @Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.settings_your_account_name, container, false);

		initView(view);
		registerListeners();

		return view;
	}

    private void initView(View view)
    {
        backButton        = (FrameLayout) view.findViewById(R.id.name_account_fragment_back_button_container);
        firstNameEditText = (EditText) view.findViewById(R.id.settings_your_account_change_first_name_edittext);
        // setText runs before registerListeners attaches the TextWatcher, so prefilling does not
        // trigger checkForOverallChanges.
        firstNameEditText.setText(firstName);
        lastNameEditText  = (EditText) view.findViewById(R.id.settings_your_account_change_last_name_edittext);
        lastNameEditText.setText(lastName);
        nameActionButton  = (NucleusActionButton) view.findViewById(R.id.settings_your_account_name_action_button);
        nameActionButton.setAlphaBackground(getResources().getColor(R.color.nucleus_action_button_blue));
        nameActionButton.populate(getResources().getString(R.string.change_name_button));
        firstNameLine     = view.findViewById(R.id.first_name_line);
        lastNameLine      = view.findViewById(R.id.last_name_line);
        errorTextView     = (NucleusTextView) view.findViewById(R.id.settings_your_account_name_error_textview);
    }

    private void registerListeners()
    {
        backButton.setOnTouchListener(ViewUtil.navButtonTouchListener);
        backButton.setOnClickListener(this);
        // Both fields share this fragment as TextWatcher and focus listener. afterTextChanged
        // rechecks both fields, so it does not matter which one changed.
        firstNameEditText.addTextChangedListener(this);
        firstNameEditText.setOnFocusChangeListener(this);
        lastNameEditText.addTextChangedListener(this);
        lastNameEditText.setOnFocusChangeListener(this);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Click Handlers /////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onFocusChange(View v, boolean hasFocus)
    {
        int lineColor;

        // The underline is blue while its field has focus and settings_divider otherwise, applied
        // to the line under whichever field changed focus.
        if (hasFocus)
            lineColor = getResources().getColor(R.color.nucleus_blue);
        else
            lineColor = getResources().getColor(R.color.settings_divider);

        switch (v.getId())
        {
            case R.id.settings_your_account_change_first_name_edittext:
                firstNameLine.setBackgroundColor(lineColor);
                break;

            case R.id.settings_your_account_change_last_name_edittext:
                lastNameLine.setBackgroundColor(lineColor);
                break;
        }
    }

    @Override
    public void onClick(View v)
    {
        // Only the back button is handled here; every other id goes to the base class onClick.
        switch(v.getId())
        {
            case R.id.name_account_fragment_back_button_container:
                back();
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Text Watcher ///////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
        // Do nothing.
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
        // Do nothing.
    }

    @Override
    public void afterTextChanged(Editable s)
    {
        // Any edit in either field reruns the full check against both stored names.
        checkForOverallChanges();
    }

    /**
     * Works in two passes, the second overriding the first. An exact, untrimmed comparison with
     * the stored names decides enabled; then any field that is empty after trimming forces the
     * button off.
     */
    private void checkForOverallChanges()
    {
        // For example, with originals "Ann"/"Lee", fields "Ann"/"Lee " enable the button because
        // the trailing space makes them differ. Fields " "/"Lee" are also enabled by this check
        // but then disabled by the trimmed-empty check below.
        if (lastName.equals(lastNameEditText.getText().toString())
            && firstName.equals(firstNameEditText.getText().toString()))
            nameActionButton.setEnabled(false);
        else
            nameActionButton.setEnabled(true);

        //But if one of the text fields are empty
        if (lastNameEditText.getText().toString().trim().isEmpty()
            || firstNameEditText.getText().toString().trim().isEmpty())
            nameActionButton.setEnabled(false);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Overrides //////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////

    @Override
    protected NucleusActionButton getActionButton()
    {
        // These three overrides give the SettingsActionFragment base this screen's button, error
        // label and fallback error text.
        return nameActionButton;
    }

    @Override
    protected NucleusTextView getErrorMessageTextView()
    {
        return errorTextView;
    }

    @Override
    protected String getDefaultErrorMessage()
    {
        return getString(R.string.settings_your_account_name_error);
    }

    @Override
    public String getScreenName()
    {
        return ANALYTICS_SCREEN_NAME;
    }

    @Override
    public void performAction() throws NucleusInputInvalidException
    {
        // Sends the field text untrimmed, with this fragment as the callback object.
        MyUser.getGlobal().updateUserName(firstNameEditText.getText().toString(),
                                          lastNameEditText.getText().toString(),
                                          this);
    }

    @Override
    public void onSuccess()
    {
        // Base success handling runs first, then the log line, the navigation, the toast and the
        // peer notification, in that order.
        super.onSuccess();

        Log.d(TAG, "User name update success");
        getSettingsActivity().goToAccountFragment();
        Toast.makeText(getSettingsActivity(), "Name updated successfully!", Toast.LENGTH_LONG).show();
        // Unlike the email screen, this sends a device-data-changed message to all connected peers
        // rather than a family-data-changed message.
        NucleusCommunication.GetGlobal().sendDeviceDataChangedToAllConnectedPeers();
    }
}
