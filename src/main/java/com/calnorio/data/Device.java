/*
 * Family member device: the shared base fields plus a MAC address, with its type fixed to DEVICE
 * at construction.
 */
package com.calnorio.data;

import android.util.Log;

public class Device extends DeviceBase {

    private static final String TAG = "Device";

    private String mac;
    public Device(String id, String name, String MAC, String thumb)
    {
        super(id, name, thumb, DeviceType.DEVICE);
        this.mac = MAC;
    }

    public String getMac() {
        Log.d(TAG, "getMac");
        return this.mac;
    }
}
