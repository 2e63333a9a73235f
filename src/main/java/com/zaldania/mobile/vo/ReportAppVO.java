/*
 * Report entry that adds an activity value and a group id to the base app fields. It carries them
 * through a Parcel after the base fields.
 */
package com.zaldania.mobile.vo;

import android.os.Parcel;
import android.os.Parcelable;

/*
 * 
 * This class is used to hold the report data.
 * 
 * 
 */
public class ReportAppVO extends BaseAppVO implements Parcelable {
    
    /**
     * Serializable is inherited through BaseAppVO, and this value fixes the stream version of this
     * class.
     */
    private static final long serialVersionUID = 1L;

    public int mActivityValue;
    public String mGroupId;
    
    public ReportAppVO() {
        
        // Default Constructor
    }
    
    /**
     * The base fields are read first, then mActivityValue and mGroupId, in exactly the order
     * writeToParcel writes them.
     */
    protected ReportAppVO(Parcel in) {
        
        super(in);
        
        mActivityValue = in.readInt();
        mGroupId = in.readString();
    }
    
    
    @Override
    public void writeToParcel(Parcel out, int flags) {
        
        // The superclass writes its four fields before the two declared here.
        super.writeToParcel(out, flags);
        
        out.writeInt(mActivityValue);
        out.writeString(mGroupId);
    }
    
    public static final Parcelable.Creator<ReportAppVO> CREATOR = new Parcelable.Creator<ReportAppVO>() {
        
        @Override
        public ReportAppVO createFromParcel(Parcel in) {
            
            return new ReportAppVO(in);
        }
        
        @Override
        public ReportAppVO[] newArray(int size) {
            
            return new ReportAppVO[size];
        }
    };
    
    @Override
    public String toString() {
        
        return "ReportAppVO [Group ID=" + mGroupId + ", Activity Type=" + mActivityType + ", Activity Value=" + mActivityValue + ", Display Name=" + mDisplayName + ", Application ID=" + mApplicationId + ", Domain Name=" + mDomainName + "]";
    }
}
