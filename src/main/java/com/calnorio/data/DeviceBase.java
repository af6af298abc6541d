/*
 * Common identity for every kind of family entry: id, cleaned display name, thumbnail, a kind tag,
 * and the communication peer bound to the id when the object is built. Both equality checks
 * compare ids only, so two entries with different names but the same id are equal.
 */
package com.calnorio.data;

import com.calnorio.communication.NucleusCommunication;
import com.calnorio.communication.NucleusPeer;
import com.calnorio.data.utils.StringUtil;

public class DeviceBase
{
    private String id, name, thumb;
    private NucleusPeer peer;
    private DeviceType type;

    public DeviceBase(String id, String name, String thumb, DeviceType type)
    {
        this.id = id;
        this.name = StringUtil.clean(name);
        this.thumb = thumb;
        this.type = type;
        // The peer is fetched once here by id, and getPeer returns this same reference for the
        // object's lifetime.
        this.peer = NucleusCommunication.GetGlobal().getOrCreateAndAddPeer(id);
    }

    public void enablePushNotifications()
    {
        peer.setPushNotificationsEnabled(true);
    }

    public boolean isEqual(DeviceBase other)
    {
        return id.equals(other.getId());
    }

    public boolean isEqual(String id)
    {
        return this.id.equals(id);
    }

    public String getId()
    {
        return id;
    }

    /**
     * Applies the same cleaning as the constructor, so names set later follow the same rules as
     * names set at creation.
     */
    public void setName(String name)
    {
        this.name = StringUtil.clean(name);
    }

    public String getName()
    {
        return name;
    }

    public String getThumb()
    {
        return thumb;
    }

    public NucleusPeer getPeer()
    {
        return peer;
    }

    public DeviceType getType()
    {
        return type;
    }

    public enum DeviceType
    {
        DEVICE, USER, REMOTE
    }
}
