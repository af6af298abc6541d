/*
 * isTerms reads the view type argument anew on each call, so the title, the loaded URL and the
 * analytics name always agree. Only the back button is given a click listener.
 */
package com.calnorio.mobileapp.fragments.settings;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.calnorio.mobileapp.R;
import com.calnorio.mobileapp.utils.SharedConstants;
import com.calnorio.mobileapp.utils.ViewUtil;

/**
 * Shows the terms of use (view type 1) or the privacy policy (view type 0) in a WebView.
 */
public class SettingsLegalDetailsFragment extends SettingsFragment implements View.OnClickListener {

    private static final String TAG = SettingsLegalDetailsFragment.class.getSimpleName();

    /**
     * Missing arguments, a missing key (getInt then gives 0) or any value other than 1 all select
     * the privacy policy.
     */
    private boolean isTerms() {
        return getArguments() != null && getArguments().getInt(SharedConstants.SETTINGS_LEGAL_DETAIL_VIEW_TYPE) == 1;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings_legal_details, container, false);
        View backButton = view.findViewById(R.id.settings_legal_details_back_button_container);
        backButton.setOnTouchListener(ViewUtil.navButtonTouchListener);
        backButton.setOnClickListener(this);
        ((TextView) view.findViewById(R.id.settings_legal_details_title))
                .setText(isTerms() ? R.string.settings_legal_terms : R.string.settings_legal_privacy);
        ((WebView) view.findViewById(R.id.settings_legal_details_webview))
                .loadUrl(isTerms() ? SharedConstants.TERMS_URL : SharedConstants.PRIVACY_URL);
        return view;
    }

    @Override
    public void onClick(View v) {
        // This fragment listens only to the back button, so every click here means going back.
        back();
    }

    @Override
    public String getBackstackFlag() {
        return TAG;
    }

    @Override
    public String getScreenName() {
        // Analytics can tell the two pages apart, while the back stack flag is the same for both.
        return isTerms() ? "settings_legal_terms" : "settings_legal_privacy";
    }
}
