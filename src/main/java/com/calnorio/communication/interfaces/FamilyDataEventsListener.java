/*
 * Callbacks reporting peer updates, unknown peers connecting, family data changes and peers
 * leaving a family.
 */
package com.calnorio.communication.interfaces;

import com.calnorio.communication.NucleusPeer;

public interface FamilyDataEventsListener
{
    void onPeerUpdated();
    void onUnknownPeerConnected(NucleusPeer peer);
    void onFamilyDataChanged(String familyId);
    void onPeerLeftFamily(String peerId);
}
