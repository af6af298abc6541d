/*
 * Keeps ContactListAdapter's list, count and item lookup, and swaps only the kind of row.
 */
package com.calnorio.mobileapp.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.calnorio.data.DeviceBase;
import com.calnorio.mobileapp.views.call.AddPeerListItemView;

import java.util.List;

/**
 * The devices that can be added to the ongoing call, one AddPeerListItemView row each.
 */
public class AddPeersToCallAdapter extends ContactListAdapter {

    public AddPeersToCallAdapter(Context context, List<DeviceBase> devices) {
        super(context, devices);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view of another kind, such as a ContactListItemView, is not reused; a fresh
        // row is built on the adapter's context.
        AddPeerListItemView row = convertView instanceof AddPeerListItemView
                ? (AddPeerListItemView) convertView : new AddPeerListItemView(context);
        row.setDeviceBase(getItem(position));
        return row;
    }
}
