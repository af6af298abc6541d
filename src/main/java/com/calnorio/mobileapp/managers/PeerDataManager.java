/*
 * Keeps a list of the family's devices and refreshes it when the communication layer reports peer
 * or family changes. Each change event calls getFamilyData, whose result arrives through this
 * object's NucleusCallback methods. Success refills the list in place and notifies the Listener,
 * while failure or error only notifies. The constructor registers with NucleusCommunication, so
 * dispose must be called to stop receiving events.
 */
package com.calnorio.mobileapp.managers;

import android.util.Log;

import com.calnorio.communication.NucleusCommunication;
import com.calnorio.communication.NucleusPeer;
import com.calnorio.communication.interfaces.FamilyDataEventsListener;
import com.calnorio.data.Device;
import com.calnorio.data.DeviceBase;
import com.calnorio.data.Family;
import com.calnorio.data.MyUser;
import com.calnorio.data.interfaces.NucleusCallback;
import com.calnorio.mobileapp.activities.NucleusActivity;

import java.util.ArrayList;
import java.util.List;

public class PeerDataManager implements NucleusCallback, FamilyDataEventsListener {

    /**
     * Told the outcome of each family data request made through getFamilyData.
     */
    public interface Listener {
        void onGetFamilyDataSuccess();
        void onGetFamilyDataFailure();
    }

    private static final String TAG = PeerDataManager.class.getSimpleName();

    private NucleusActivity nucleusActivity;
    private Listener listener;

    private List<DeviceBase> contactsList;

    public PeerDataManager(NucleusActivity activity, Listener listener) {
        this.nucleusActivity = activity;
        this.listener = listener;

        // Filled from whatever device data Family already holds, before any request is made.
        contactsList = createPeersList();

        NucleusCommunication.GetGlobal().addFamilyDataEventsListener(this);
    }

    public void dispose() {
        NucleusCommunication.GetGlobal().removeFamilyDataEventsListener(this);
    }

    public void getFamilyData() {
        Log.d(TAG, "getFamilyData");
        try {
            // A thrown exception is only logged, so the listener gets no callback for that
            // attempt.
            Family.getGlobal().getData("3.2.29", MyUser.getGlobal().getId(), this);
        } catch (Exception ex) {
            Log.e(TAG, "getFamilyData Error = " + ex.getMessage());
        }
    }

    /**
     * Returns a new list on each call, holding Family's devices at that moment.
     */
    public List<DeviceBase> createPeersList() {
        List<DeviceBase> allPeers = new ArrayList<>();
        allPeers.addAll(Family.getGlobal().getDevices());

        return allPeers;
    }

    public void updatePeerList() {
        Log.i(TAG, "updatePeerList");
        // Cleared and refilled rather than replaced, so a list obtained from getContactsList stays
        // the same object and sees the refresh.
        contactsList.clear();

        contactsList.addAll(Family.getGlobal().getDevices());
    }

    /**
     * Null when there is no ongoing call. Otherwise it holds the family devices whose peer id is
     * not already a participant, e.g. devices A, B, C with participants [A] give [B, C].
     */
    public List<DeviceBase> createAddPeersToCallList() {
        List<DeviceBase> result;
        if (NucleusCommunication.GetGlobal().getOngoingCall() == null) {
            result = null;
        } else {
            result = new ArrayList<>();
            List<String> participantsIds = NucleusCommunication.GetGlobal().getOngoingCall().getParticipantsIds();
            for (Device device : Family.getGlobal().getDevices()) {
                String peerId = device.getPeer().getPeerId();
                if (!participantsIds.contains(peerId))
                    result.add(device);
            }
        }

        return result;
    }

    // Nucleus Callback
    @Override
    public void onSuccess() {
        updatePeerList();
        listener.onGetFamilyDataSuccess();
    }

    @Override
    public void onFailure(String message) {
        Log.d(TAG, "onData Failure: " + message);
        listener.onGetFamilyDataFailure();
    }

    @Override
    public void onError(int errorCode, String message) {
        Log.d(TAG, "onData Error: " + message);
        listener.onGetFamilyDataFailure();
    }

    /**
     * The live list that updatePeerList rewrites, not a copy.
     */
    public List<DeviceBase> getContactsList() {
        return contactsList;
    }

    /**
     * Each family event here triggers the same full refetch, whichever peer or family changed.
     */
    @Override
    public void onUnknownPeerConnected(NucleusPeer nucleusPeer) {
        Log.d(TAG, "onUnknownPeerConnected");
        getFamilyData();
    }

    @Override
    public void onPeerUpdated() {
        Log.d(TAG, "onPeerUpdated()");
        getFamilyData();
    }

    @Override
    public void onPeerLeftFamily(String peerId) {
        Log.d(TAG, "onPeerLeftFamily()");
        getFamilyData();
    }

    @Override
    public void onFamilyDataChanged(String familyId) {
        Log.d(TAG, "onFamilyDataChanged()");
        getFamilyData();
    }
}
