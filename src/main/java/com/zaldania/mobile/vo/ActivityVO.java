/*
 * Holds one activity reported for a device: the base app fields plus the start time, duration,
 * running flag and device id. It has a factory method that fills all of these at once and a
 * toString for logging.
 */
package com.zaldania.mobile.vo;

public class ActivityVO extends BaseAppVO {
    
    // Time Properties
    public int mStartTimeGmt;
    
    public int mDurationMinutes;
    public boolean mRunning;
    
    // Device Properties
    public int mDeviceId;
    
    public ActivityVO() {
        
        // Default Constructor
    }
    
    /**
     * fullUrl is stored in the inherited mDomainName field.
     */
    public static ActivityVO newInstance(int deviceId, int applicationId, String displayName, int startTimeGmt, String activityType, int durationMinutes, String fullUrl, boolean running) {
        
        ActivityVO mActivityVO = new ActivityVO();
        
        mActivityVO.mDeviceId = deviceId;
        mActivityVO.mApplicationId = applicationId;
        mActivityVO.mDisplayName = displayName;
        mActivityVO.mStartTimeGmt = startTimeGmt;
        mActivityVO.mActivityType = activityType;
        mActivityVO.mDurationMinutes = durationMinutes;
        mActivityVO.mDomainName = fullUrl;
        mActivityVO.mRunning = running;
       
        return mActivityVO;
    }
    
    @Override
    public String toString() {
        
        // mStartTimeGmt is not included in this text.
        return "ActivityVO [device ID=" + mDeviceId + ", applicationId=" + mApplicationId + ", displayName=" + mDisplayName + ", durationMinutes=" + mDurationMinutes +
                           ", activityType=" + mActivityType + ", fullUrl=" + mDomainName + ", running=" + mRunning + "]";
    }
}
