/*
 * Models a remote device as a DeviceBase of type REMOTE, adding a MAC address, a connection ID and
 * a family name. The MAC and the connection ID come from the constructor, while the family name
 * stays null until setRemoteFamilyName is called.
 */
package com.calnorio.data;

import android.util.Log;

public class Remote extends DeviceBase {
    private String TAG = "Device";
    private String mac;
    private String remoteConnectionID;
    private String remoteFamilyName;

    public Remote(String id, String name, String MAC, String thumb, String remoteConnectionID ) {
        super( id, name, thumb, DeviceType.REMOTE );
        this.mac = MAC;
        this.remoteConnectionID = remoteConnectionID;
    }

    public String getMac() {
        Log.d(TAG, "getMac");
        return mac;
    }

    public String getRemoteFamilyName() {
        return remoteFamilyName;
    }

    public void setRemoteFamilyName( String remoteFamilyName ) {
        this.remoteFamilyName = remoteFamilyName;
    }

    /**
     * Compares case-sensitively with this remote's own ID as the receiver, so a null argument
     * gives false but a null stored ID throws NullPointerException.
     */
    public Boolean isEqualRemoteConnectionID( String remoteConnectionID ) {
        Log.i( TAG, "isEqualRemoteConnectionID this id = " + getRemoteConnectionID() + " the remote = " + remoteConnectionID );

        return getRemoteConnectionID().equals( remoteConnectionID );
    }

    public String getRemoteConnectionID() {
        Log.d(TAG, "getRemoteConnectionID = " + remoteConnectionID );
        return remoteConnectionID;
    }




}
