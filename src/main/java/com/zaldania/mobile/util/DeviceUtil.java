/*
 * Builds text identifiers for the device from system settings and android.os.Build fields.
 * createLoginInfo and createDeviceName both combine build data with an identifier.
 * createDeviceUniqueID tries its sources in a fixed order, and createImei derives a digit string
 * purely from the lengths of Build fields.
 */
package com.zaldania.mobile.util;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

public class DeviceUtil {
    private DeviceUtil() {
    }

    public static String createLoginInfo(Context context) {

        // Joined with underscores in the order id, manufacturer, model, OS release.
        String loginInfo = createDeviceUniqueID(context) + "_";
        loginInfo += Build.MANUFACTURER + "_";
        loginInfo += Build.MODEL + "_";
        loginInfo += Build.VERSION.RELEASE;
        return loginInfo;
    }

    private static String createDeviceUniqueID(Context context) {

        // Sources are tried in order: ANDROID_ID, then the Build-derived digits, then the Wi-Fi
        // MAC address, then "dummy" when no WifiManager is available.
        String deviceID = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        if(StringUtil.isEmpty(deviceID)){
            deviceID = createImei();
            if(StringUtil.isEmpty(deviceID)){
                WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                if(wm!=null){
                    deviceID = wm.getConnectionInfo().getMacAddress();
                }else{
                    deviceID = "dummy";
                }
            }

        }
        return deviceID;
    }

    public static String createDeviceName() {
        String deviceName = "";
        if(!StringUtil.isEmpty(Build.MODEL)){
            deviceName = Build.MODEL;
        }
        // The manufacturer is appended only when the model supplied more than one character.
        if(!StringUtil.isEmpty(Build.MANUFACTURER) && deviceName.length()>1){
            deviceName += "_" + Build.MANUFACTURER;
        }
        // A name of one character or less is replaced by the digit string alone, with
        // "mobile_device" used if that is empty.
        if(deviceName.length()>1){
            deviceName += "_" + createImei();
        }else{
            deviceName = createImei();
            if(StringUtil.isEmpty(deviceName)){
                deviceName = "mobile_device";
            }
        }
        return deviceName;
    }



    private static String createImei(){
        // Each digit is one field's length mod 10, e.g. a 12-character field contributes 2, so
        // devices with equal build values get equal strings.
        String m_szDevIDShort = "35" +
                (Build.BOARD.length()%10)+ (Build.BRAND.length()%10) +
                (Build.CPU_ABI.length()%10) + (Build.DEVICE.length()%10) +
                (Build.DISPLAY.length()%10) + (Build.HOST.length()%10) +
                (Build.ID.length()%10) + (Build.MANUFACTURER.length()%10) +
                (Build.MODEL.length()%10) + (Build.PRODUCT.length()%10) +
                (Build.TAGS.length()%10) + (Build.TYPE.length()%10) +
                (Build.USER.length()%10) ; // "35" followed by 13 digits
        return m_szDevIDShort;
    }

}
