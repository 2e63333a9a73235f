/*
 * Holds the app fields shared by the activity, app and report records, which can travel through an
 * Android Parcel or Java serialization. writeToParcel and readFromParcel must keep the same field
 * order. Subclasses extend both by calling the superclass first.
 */
package com.zaldania.mobile.vo;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class BaseAppVO implements Parcelable, Serializable {
    
    private static final String CNAME = BaseAppVO.class.getSimpleName();
    
    // Application Properties
    public Integer mApplicationId;
    public String  mDisplayName;
    public String  mActivityType;
    public String  mDomainName;
    
    public BaseAppVO() {
        
        // Default Constructor
    }
    
    protected BaseAppVO(Parcel in) {
        
        readFromParcel(in);
    }
    
    public void readFromParcel(Parcel in) {
        
        // The read order must match writeToParcel: id, name, type, then domain. Subclasses read
        // their own fields after these.
        mApplicationId  = in.readInt();
        mDisplayName    = in.readString();
        mActivityType   = in.readString();
        mDomainName     = in.readString();
    }
    
    @Override
    public void writeToParcel(Parcel out, int flags) {
        
        // mApplicationId is unboxed here, so a null id throws NullPointerException.
        out.writeInt(mApplicationId);
        out.writeString(mDisplayName);
        out.writeString(mActivityType);
        out.writeString(mDomainName);
    }
    
    @Override
    public int describeContents() {
        
        return 0;
    }
    
    public static final Parcelable.Creator<BaseAppVO> CREATOR = new Parcelable.Creator<BaseAppVO>() {
        
        @Override
        public BaseAppVO createFromParcel(Parcel in) {
            
            return new BaseAppVO(in);
        }
        
        @Override
        public BaseAppVO[] newArray(int size) {
            
            return new BaseAppVO[size];
        }
    };

}
