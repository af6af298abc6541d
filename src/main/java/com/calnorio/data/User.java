/*
 * Represents a user as a DeviceBase of type USER, with an email and a flag saying whether this is
 * the device's own user; every new instance also calls enablePushNotifications during
 * construction.
 */
package com.calnorio.data;

import android.util.Log;

public class User extends DeviceBase {

    private String email;
    private String TAG = "User";
    private boolean isDeviceUser;

    public User(String id, String name, String thumb, String email, boolean isDeviceUser) {
        super(id, name, thumb, DeviceType.USER);
        this.email = email;
        this.isDeviceUser = isDeviceUser;
        enablePushNotifications();
    }

    public String getEmail() {
        Log.d(TAG, "getEmail");
        return email;
    }

    public boolean isDeviceUser() {
        return this.isDeviceUser;
    }

    public void setEmail( String email){
        this.email = email;
    }
}
