/*
 * App record that adds a modification time, a custom-web-app flag and an icon resource id to the
 * base app fields. Its own CREATOR makes parcels rebuild an AppsAppVO rather than a BaseAppVO.
 */
package com.zaldania.mobile.vo;

import android.os.Parcel;
import android.os.Parcelable;

public class AppsAppVO extends BaseAppVO implements Parcelable {
    
    // Application Properties
    public int mLastModifiedGmt;
    /**
     * This field is boxed, so it stays null until it is set.
     */
    public Boolean mCustomWebApp;
    public int mSmallIconResId;
    
    public AppsAppVO() {
        
        // Default Constructor
    }
    
    /**
     * Only the superclass's four fields are read, and writeToParcel is inherited.
     * mLastModifiedGmt, mCustomWebApp and mSmallIconResId therefore return to their defaults after
     * a round trip through a Parcel.
     */
    protected AppsAppVO(Parcel in) {
        
        super(in);
    }
    
    public static final Parcelable.Creator<AppsAppVO> CREATOR = new Parcelable.Creator<AppsAppVO>() {
        
        @Override
        public AppsAppVO createFromParcel(Parcel in) {
            
            return new AppsAppVO(in);
        }
        
        @Override
        public AppsAppVO[] newArray(int size) {
            
            return new AppsAppVO[size];
        }
    };
    
    @Override
    public String toString() {
        
        return "[Application ID=" + mApplicationId + ", Display Name=" + mDisplayName + ", Activity Type=" + mActivityType +
                ", SmallIconResId ID=" + mSmallIconResId + ", Custom WebApp=" + mCustomWebApp + ", Domain Name=" + mDomainName + "]";
    }
}
