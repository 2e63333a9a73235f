/*
 * Stores and reads booleans and strings in the app's single private preferences file, taking
 * either a Context or an already opened SharedPreferences. Writes use commit, which saves
 * synchronously and returns whether the save succeeded, and that result is passed back to the
 * caller. Getters return false or "" instead of throwing when they are given a null source or an
 * empty key.
 */
package com.zaldania.mobile.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsUtil {

    private PrefsUtil() {
    }
    
    
    /**
     * All values share one private preferences file named "com.zaldania.mobile".
     */
    public static SharedPreferences getSharedPreference(Context ctx)
    {
    	return ctx.getSharedPreferences("com.zaldania.mobile", Context.MODE_PRIVATE);
    }
    
    
    public static boolean addBoolean(Context ctx, String key, boolean val)
    {
    	SharedPreferences prefs;
    	
    	prefs = getSharedPreference(ctx);
    	
    	if (prefs == null)
    		return false;
    	else
    		return prefs.edit().putBoolean(key, val).commit();
    }
    
    
    /**
     * An empty value is refused with false instead of being stored, so clearing a key needs
     * remove.
     */
    public static boolean addString(Context ctx, String key, String val)
    {
    	SharedPreferences prefs;
    	
    	if (StringUtil.isEmpty(key)
    		|| StringUtil.isEmpty(val))
    		return false;
    	else
    	{
    		prefs = getSharedPreference(ctx);
    		
    		if (prefs == null)
    			return false;
    		else
    			return prefs.edit().putString(key, val).commit();
    	}
    }
    

    public static boolean addBoolean(SharedPreferences prefs, String key, boolean val)
    {
    	if (prefs == null)
    		return false;
    	else
    		return prefs.edit().putBoolean(key, val).commit();
    }
    
    
    public static boolean addString(SharedPreferences prefs, String key, String val)
    {
    	if (prefs == null 
    		|| StringUtil.isEmpty(key) 
    		|| StringUtil.isEmpty(val))
    		return false;
    	else
    		return prefs.edit().putString(key, val).commit();
    }
    
    
    public static boolean getBoolean(SharedPreferences prefs, String key)
    {
    	if (prefs == null || StringUtil.isEmpty(key))
    		return false;
    	else
    		return prefs.getBoolean(key, false);
    }
    
    
    public static String getString(SharedPreferences prefs, String key)
    {
    	if (prefs == null || StringUtil.isEmpty(key))
    		return "";
    	else
    		return prefs.getString(key, "");
    }
    
    
    /**
     * Returns false both when the key is absent and when it holds false, so callers cannot tell
     * those two cases apart.
     */
    public static boolean getBoolean(Context ctx, String key)
    {
    	SharedPreferences prefs;
    	
    	if (ctx == null || StringUtil.isEmpty(key))
    		return false;
    	else
    	{
    		prefs = getSharedPreference(ctx);
    		return prefs.getBoolean(key, false);
    	}
    }
    
    
    public static String getString(Context ctx, String key)
    {
    	SharedPreferences prefs;
    	
    	if (ctx == null || StringUtil.isEmpty(key))
    		return "";
    	else
    	{
    		prefs = getSharedPreference(ctx);
    		return prefs.getString(key, "");
    	}
    }
    
    
    /**
     * defVal applies only when the key is absent; a null context or an empty key returns false,
     * not defVal.
     */
    public static boolean getBoolean(Context ctx, String key, boolean defVal)
    {
    	SharedPreferences prefs;
    	
    	if (ctx == null || StringUtil.isEmpty(key))
    		return false;
    	else
    	{
    		prefs = getSharedPreference(ctx);
    		return prefs.getBoolean(key, defVal);
    	}
    }
    
    
    /**
     * defVal applies only when the key is absent; a null context or an empty key returns "", not
     * defVal.
     */
    public static String getString(Context ctx, String key, String defVal)
    {
    	SharedPreferences prefs;
    	
    	if (ctx == null || StringUtil.isEmpty(key))
    		return "";
    	else
    	{
    		prefs = getSharedPreference(ctx);
    		return prefs.getString(key, defVal);
    	}
    }
    
    
    public static boolean remove(SharedPreferences prefs, String key)
    {
    	if (prefs == null || StringUtil.isEmpty(key))
    		return false;
    	else
    		return prefs.edit().remove(key).commit();
    }
    
    
    public static boolean remove(Context ctx, String key)
    {
    	SharedPreferences prefs;
    	
    	if (ctx == null || StringUtil.isEmpty(key))
    		return false;
    	else
    	{
    		prefs = getSharedPreference(ctx);
    		return prefs.edit().remove(key).commit();
    	}
    }
}
