/*
 * Writes messages to the Android log at debug, error, info, verbose and warning levels, but only
 * while Constants.DEBUG is true; otherwise every call does nothing. Each message is prefixed with
 * the caller-supplied class name as "name : message", and the two-argument forms use the shared
 * tag "ZaldaNia Mobile".
 */
package com.zaldania.mobile.util;

import android.util.Log;

import com.zaldania.mobile.common.Constants;

public class Logger {

    static final String CNAME = 
        Logger.class.getSimpleName();
        
    /**
     * This field is not final, so reassigning it changes the tag for every later two-argument
     * call.
     */
    static String TAG = "ZaldaNia Mobile";
    
    private Logger() {
    }
    
    public static void d(String cname, String msg) {
        d(cname, TAG, msg);
    }
    
    public static void d(String cname, String tag, String msg) {
    	if (Constants.DEBUG) {
    		Log.d(tag, cname + " : " + msg);
    	}
    }
    
    public static void e(String cname, String msg) {
        e(cname, TAG, msg);
    }
    
    public static void e(String cname, String tag, String msg) {
    	if (Constants.DEBUG) {
    		Log.e(tag, cname + " : " + msg);
    	}
    }
    
    public static void i(String cname, String msg) {
        i(cname, TAG, msg);
    }
    
    public static void i(String cname, String tag, String msg) {
    	if (Constants.DEBUG) {
    		Log.i(tag, cname + " : " + msg);
    	}
    }
    
    public static void v(String cname, String msg) {
        v(cname, TAG, msg);
    }
    
    public static void v(String cname, String tag, String msg) {
    	if (Constants.DEBUG) {
    		Log.v(tag, cname + " : " + msg);
    	}
    }
    
    public static void w(String cname, String msg) {
        w(cname, TAG, msg);
    }
    
    public static void w(String cname, String tag, String msg) {
    	if (Constants.DEBUG) {
    		Log.w(tag, cname + " : " + msg);
    	}
    }
}
