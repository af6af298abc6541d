package com.calnorio.mobileapp.fragments;

import android.app.Fragment;
import android.app.FragmentManager;

/**
 * Base for the call screens hosted over the main screen (and in WebRTCCallActivity). Each goes on
 * the back stack under its flag; clearing the back stack closes the call overlay.
 */
public class NucleusFragment extends Fragment {

    /**
     * The back stack entry name; the base gives none.
     */
    public String getBackstackFlag() {
        return null;
    }

    /** A detached fragment has nothing left to clear. */
    public void clearBackStack() {
        if (getActivity() == null) {
            return;
        }
        FragmentManager manager = getActivity().getFragmentManager();
        for (int i = 0; i < manager.getBackStackEntryCount(); ++i) {
            manager.popBackStack();
        }
    }

    public void back() {
        getActivity().onBackPressed();
    }
}
