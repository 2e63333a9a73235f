/*
 * Serializable record of one device: its identity, time zone, status flags, last activity, current
 * user and the users allowed on it. newInstance fills every field at once, and compareTo sorts
 * devices by name regardless of case.
 */
package com.zaldania.mobile.vo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DeviceVO extends BaseVO implements Serializable, Comparable<DeviceVO> {
    
    // Device Properties
    public int deviceId;
    public String name;
    public String timeZone;
    
    // Booleans
    public boolean headless;
    public boolean online;
    public boolean restrictions;

    // Activities
    public ActivityVO lastActivity;

    // User Properties
    public int currentUserId;
    public String currentFirstName;
    
    // Allowed User List
    public List<UserVO> allowedUsers = new ArrayList<UserVO>();
    
    public DeviceVO() {
        
        // Default Constructor
    }
    
    /**
     * The given allowedUsers reference replaces the default empty list and may be null.
     */
    public static DeviceVO newInstance(int deviceId, String name, String timeZone, boolean headless, boolean online, boolean restrictions, int currentUserId, String currentFirstName,
                                       ActivityVO lastActivity, ArrayList<UserVO> allowedUsers) {

        DeviceVO vo = new DeviceVO();

        vo.deviceId = deviceId;
        vo.name = name;
        vo.timeZone = timeZone;
        vo.headless = headless;
        vo.online = online;
        vo.restrictions = restrictions;
        vo.currentUserId = currentUserId;
        vo.currentFirstName = currentFirstName;
        vo.lastActivity = lastActivity;
        vo.allowedUsers = allowedUsers;

        return vo;
    }
    
    @Override
    public String toString() {
        
        return "DeviceVO [device ID=" + deviceId + ", name=" + name + ", timeZone=" + timeZone + ", headless=" + headless +
                         ", online=" + online + ", restrictions=" + restrictions + ", currentUserId=" + currentUserId + ", currentFirstName=" + currentFirstName + ", lastActivity=" + lastActivity + "]";
    }
    
    /**
     * Exact name matches compare as equal. Otherwise the names are compared in lower case using
     * the default locale, so "Alpha" and "alpha" also give 0 and "Zed" sorts after "bob". Both
     * names must be non-null.
     */
    @Override
    public int compareTo(DeviceVO compareUserVo) {
        
        return this.name.equals(compareUserVo.name) ? 0 : this.name.toLowerCase(Locale.getDefault()).compareTo(compareUserVo.name.toLowerCase(Locale.getDefault()));
    }
}
