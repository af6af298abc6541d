package com.calnorio.mobileapp.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.calnorio.data.DeviceBase;
import com.calnorio.mobileapp.views.contacts.ContactListItemView;

import java.util.List;

/**
 * One ContactListItemView row per device of the family. Rows are reused: a row rebinds itself to
 * its new device in setDeviceBase.
 */
public class ContactListAdapter extends BaseAdapter {

    protected final Context context;
    private List<DeviceBase> devices;

    /**
     * The context must be a MainActivity, which the rows require.
     */
    public ContactListAdapter(Context context, List<DeviceBase> devices) {
        this.context = context;
        this.devices = devices;
    }

    public void updateDeviceList(List<DeviceBase> devices) {
        this.devices = devices;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return devices == null ? 0 : devices.size();
    }

    @Override
    public DeviceBase getItem(int position) {
        return devices.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ContactListItemView row = convertView instanceof ContactListItemView
                ? (ContactListItemView) convertView : new ContactListItemView(context);
        row.setDeviceBase(getItem(position));
        return row;
    }
}
