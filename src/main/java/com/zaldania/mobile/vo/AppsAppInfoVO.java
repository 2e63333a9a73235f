/*
 * Bundles one app with its list of time restrictions so that both can cross an Android Parcel
 * together and be sorted by app name. writeToParcel writes the nested app and then the typed list.
 * The Parcel constructor, reached through CREATOR, reads them back in the same order.
 */
package com.zaldania.mobile.vo;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class AppsAppInfoVO implements Parcelable, Comparable<AppsAppInfoVO> {
    
    public AppsAppVO mAppsAppVO;
    public ArrayList<TimeRestrictionVO> mTimeRestrictionVOList;
    
    public AppsAppInfoVO() {
        
        // Default Constructor
    }
    
    @Override
    public int describeContents() {
        
        return 0;
    }
    
    public AppsAppInfoVO(Parcel in) {
        
        readFromParcel(in);
    }
    
    /**
     * Reads in the order writeToParcel writes: the app first, then the list. Changing one order
     * without the other corrupts the data.
     */
    private void readFromParcel(Parcel in) {
        
        // readParcelable needs this class loader to find the AppsAppVO creator.
        ClassLoader classLoader = AppsAppInfoVO.class.getClassLoader();
            
        mAppsAppVO = in.readParcelable(classLoader);
        
        // readTypedList fills an existing list, so a list is created first.
        if (mTimeRestrictionVOList == null) {
            
            mTimeRestrictionVOList = new ArrayList<TimeRestrictionVO>();
        }
            
        in.readTypedList(mTimeRestrictionVOList, TimeRestrictionVO.CREATOR);
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        
        dest.writeParcelable(mAppsAppVO, flags);
        dest.writeTypedList(mTimeRestrictionVOList);
    }

    /**
     * Orders by the apps' display names, ignoring case. Both objects need a non-null mAppsAppVO
     * with a non-null name; for example, "maps" sorts before "Notes".
     */
    @Override
    public int compareTo(AppsAppInfoVO compareVO) {
        
        String compareName= compareVO.mAppsAppVO.mDisplayName;
        
        return mAppsAppVO.mDisplayName.compareToIgnoreCase(compareName);
    }
    
    public static final Parcelable.Creator<AppsAppInfoVO> CREATOR = new Parcelable.Creator<AppsAppInfoVO>() {
        
        @Override
        public AppsAppInfoVO createFromParcel(Parcel in) {
            
            return new AppsAppInfoVO(in);
        }
        
        @Override
        public AppsAppInfoVO[] newArray(int size) {

            return new AppsAppInfoVO[size];
        }
    };
    
    @Override
    public String toString() {
        
        // Requires mAppsAppVO and mTimeRestrictionVOList to be non-null.
        return "AppsAppInfoVO [AppsAppVO = " + mAppsAppVO.toString() + ", TimeRestrictionVO Size = " + mTimeRestrictionVOList.size() + "]";
    }
}
