/*
 * onCreateView gives the back button and both rows a touch listener for pressed feedback, with
 * this fragment as their click listener. onClick then picks the action by view id: it either goes
 * back or calls the settings activity for the terms or the privacy page. The class name serves as
 * the back stack flag, and a fixed name as the analytics screen.
 */
package com.calnorio.mobileapp.fragments.settings;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calnorio.mobileapp.R;
import com.calnorio.mobileapp.utils.ViewUtil;

/**
 * The Legal screen: rows lead to the terms of use and the privacy policy.
 */
public class SettingsAboutFragment extends SettingsFragment implements View.OnClickListener {

    private static final String TAG = SettingsAboutFragment.class.getSimpleName();
    private static final String ANALYTICS_SCREEN_NAME = "settings_legal";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings_about, container, false);
        View backButton = view.findViewById(R.id.settings_about_back_button_container);
        backButton.setOnTouchListener(ViewUtil.navButtonTouchListener);
        backButton.setOnClickListener(this);
        // Both rows need the same pair of listeners, so one loop over their ids wires them.
        for (int id : new int[] { R.id.settings_about_terms_row, R.id.settings_about_privacy_row }) {
            view.findViewById(id).setOnTouchListener(ViewUtil.listItemTouchListener);
            view.findViewById(id).setOnClickListener(this);
        }
        return view;
    }

    @Override
    public void onClick(View v) {
        // Views whose id matches no case are ignored.
        switch (v.getId()) {
            case R.id.settings_about_back_button_container:
                back();
                break;
            case R.id.settings_about_terms_row:
                getSettingsActivity().viewLegalTerms();
                break;
            case R.id.settings_about_privacy_row:
                getSettingsActivity().viewLegalPrivacy();
                break;
        }
    }

    @Override
    public String getBackstackFlag() {
        // The simple class name, so each screen class gets its own back stack entry.
        return TAG;
    }

    @Override
    public String getScreenName() {
        return ANALYTICS_SCREEN_NAME;
    }
}
