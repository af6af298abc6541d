/*
 * Base for fragments hosted by WebRTCCallActivity: it casts the host activity to that type and
 * routes back() to the activity's back press.
 */
package com.calnorio.mobileapp.fragments.webRTC;

import com.calnorio.mobileapp.activities.WebRTCCallActivity;
import com.calnorio.mobileapp.fragments.NucleusFragment;

public abstract class AbstractWebRTCCallFragment extends NucleusFragment {

    public WebRTCCallActivity getWebRTCCallActivity() {
        return (WebRTCCallActivity)getActivity();
    }

    @Override
    public void back() {
        getWebRTCCallActivity().onBackPressed();
    }
}
