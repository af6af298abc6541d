/*
 * Feedback screen where the user picks a topic, types a message and sends it through the action
 * flow of SettingsActionFragment. The send button stays disabled until the message field holds
 * text, and this is checked again after every edit. Sending passes the current topic and text to
 * MyDevice's customer-service call with this fragment as the callback. On success, a panel that
 * was parked one screen height below at setup slides up over the form. The back button and the
 * panel's back-to-settings button both leave through back(), while any other click goes to the
 * base class, which handles the send button.
 */
package com.calnorio.mobileapp.fragments.settings;

import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.calnorio.asset.controls.NucleusEditText;
import com.calnorio.asset.controls.NucleusTextView;
import com.calnorio.data.MyDevice;
import com.calnorio.data.exceptions.NucleusInputInvalidException;
import com.calnorio.data.interfaces.NucleusCallback;
import com.calnorio.mobileapp.R;
import com.calnorio.mobileapp.utils.CameraUtils;
import com.calnorio.mobileapp.utils.ViewUtil;
import com.calnorio.mobileapp.views.NucleusActionButton;

public class SettingsFeedbackFragment extends SettingsActionFragment implements View.OnClickListener, TextWatcher, NucleusCallback, AdapterView.OnItemSelectedListener, View.OnFocusChangeListener {

    private static final String TAG = SettingsFeedbackFragment.class.getSimpleName();

    private FrameLayout backButton;
    private NucleusEditText feedbackMessageEditText;
    private View feedbackLine;
    private NucleusActionButton feedbackActionButton;
    private NucleusTextView errorMessageTextView;
    private NucleusActionButton backToSettingsButton;
    private Spinner topicSpinner;
    private ArrayAdapter<CharSequence> topicAdapter;
    private String selectedTopic;
    private RelativeLayout successScreen;
    
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // Views are found and listeners registered here, before the base onViewCreated wires the
        // send button, so getActionButton already returns a real button by then.
        View view = inflater.inflate(R.layout.fragment_settings_feedback, container, false);
        initViews(view);
        registerListeners();
        return view;
    }


    private void initViews(View view) {
        // setup topic spinner
        initTopicSpinner(view);

        // setup back button
        backButton = (FrameLayout) view.findViewById(R.id.feedback_fragment_back_button_container);

        // setup action button
        feedbackActionButton = (NucleusActionButton) view.findViewById(R.id.settings_feedback_action_button);
        // Starts disabled until verifyContent sees text, so an empty message cannot be sent.
        feedbackActionButton.setEnabled(false);
        feedbackActionButton.populate(getResources().getString(R.string.str_Contact_Us_Send));

        // setup message input and error message text view
        feedbackMessageEditText = (NucleusEditText) view.findViewById(R.id.settings_feedback_edittext);
        feedbackMessageEditText.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        feedbackLine = view.findViewById(R.id.feedback_input_line);
        errorMessageTextView = (NucleusTextView) view.findViewById(R.id.settings_feedback_error_textview);

        // setup back to settings button
        backToSettingsButton = (NucleusActionButton) view.findViewById(R.id.settings_feedback_back_to_settings_button);
        backToSettingsButton.populate(getResources().getString(R.string.back_to_settings_button));
        backToSettingsButton.setEnabled(true);

        // setup success screen for sent feedback
        successScreen = (RelativeLayout) view.findViewById(R.id.feedback_success_screen);
        // Moves the hidden success panel down by the full screen height (1920 px on a 1080x1920
        // display), so onSuccess can animate translationY back to 0.
        successScreen.setTranslationY(CameraUtils.getScreenDimension(getSettingsActivity()).y);
    }

    private void initTopicSpinner(View view) {
        topicSpinner = (Spinner) view.findViewById(R.id.topic_spinner);
        topicAdapter = ArrayAdapter.createFromResource(getSettingsActivity(),
                R.array.feedback_topics, android.R.layout.simple_dropdown_item_1line);
        topicAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        topicSpinner.setAdapter(topicAdapter);
        // Seeds the topic with the first entry so that a send made before any selection callback
        // still carries a topic; the resource array must hold at least one item.
        selectedTopic = topicAdapter.getItem(0).toString();
    }

    private void registerListeners() {
        backButton.setOnClickListener(this);
        backButton.setOnTouchListener(ViewUtil.navButtonTouchListener);
        backToSettingsButton.setOnClickListener(this);
        backToSettingsButton.setOnTouchListener(ViewUtil.defaultTouchListener);
        topicSpinner.setOnItemSelectedListener(this);
        feedbackMessageEditText.addTextChangedListener(this);
        feedbackMessageEditText.setOnFocusChangeListener(this);
    }

    private void verifyContent() {

        String message = feedbackMessageEditText.getText().toString();
        // Any character counts, whitespace included, so a message of one space enables sending.
        if (message.length() > 0) {
            feedbackActionButton.setEnabled(true);
        }
        else {
            feedbackActionButton.setEnabled(false);
        }
    }

    //
    // Methods for OnClickListener
    //
    @Override
    public void onClick(View v) {
        // The send button has no case here; it reaches the base onClick, which starts the loading
        // state and calls performAction.
        switch (v.getId()) {
            case R.id.feedback_fragment_back_button_container:
            case R.id.settings_feedback_back_to_settings_button:
                back();
                break;
            default:
                super.onClick(v);
                break;
        }
    }


    //
    // Methods for View.OnFocusChangeListener
    //
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // The input underline is blue while the message field has focus and takes the divider
        // color otherwise.
        int color = hasFocus ? getResources().getColor(R.color.nucleus_blue) : getResources().getColor(R.color.settings_divider);
        feedbackLine.setBackgroundColor(color);
    }


    //
    // Methods for TextWatcher
    //
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Runs after every edit, deletions included, so clearing the field disables the send
        // button again.
        verifyContent();
    }

    //
    //  Methods for AdapterView.OnItemSelectedListener
    //
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Keeps selectedTopic in step with the spinner by reading the label at the chosen position
        // from the same adapter.
        selectedTopic = topicAdapter.getItem(position).toString();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    protected NucleusActionButton getActionButton() {
        return feedbackActionButton;
    }

    @Override
    protected NucleusTextView getErrorMessageTextView() {
        return errorMessageTextView;
    }

    @Override
    protected String getDefaultErrorMessage() {
        return getString(R.string.settings_feedback_error);
    }

    @Override
    protected void performAction() throws NucleusInputInvalidException {
        // Sends the topic, the message, a fixed version string and the device's API level as text.
        // Because this fragment is the callback, results flow back to the base class's onSuccess,
        // onFailure and onError. A NucleusInputInvalidException passes up to the base, which shows
        // the matching message.
        MyDevice.getGlobal().submitQuestionToCustomerService(selectedTopic, feedbackMessageEditText.getText().toString(), "3.2.29", String.valueOf(Build.VERSION.SDK_INT), this);
    }

    @Override
    public void onSuccess() {
        // The base call ends the button's loading animation first; then the panel is made visible
        // and slides from its offscreen offset to 0 over 450 ms.
        super.onSuccess();
        successScreen.setVisibility(View.VISIBLE);
        successScreen.animate().translationY(0).setDuration(450)
        .setInterpolator(new AccelerateDecelerateInterpolator()).start();
    }
}
