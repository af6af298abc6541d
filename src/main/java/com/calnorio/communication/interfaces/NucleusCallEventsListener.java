/*
 * Callbacks for call events: an incoming call, a call begun with an offline peer, and inviting an
 * offline peer.
 */
package com.calnorio.communication.interfaces;

import com.calnorio.communication.NucleusCall;

public interface NucleusCallEventsListener
{
    void onCall(NucleusCall call);
    void callStartedWithOfflinePeer(NucleusCall call);
    void invitedOfflinePeerToCall(NucleusCall call, String peerId);
}
