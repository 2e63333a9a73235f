/*
 * Keeps each looked-up string in a static map for the life of the process. The first request for
 * an id reads it through the given Context, and later requests return the stored text whatever
 * Context they pass.
 */
package com.zaldania.mobile.util;

import android.content.Context;

import java.util.HashMap;

/**
 * Caches string resources by their resource id.
 */
public class StrCacheMap {

    static HashMap<Integer, String> map = new HashMap<Integer, String>();


    public static String str(Context ctx, int id)
    {
        if (map.containsKey(id))
        {
            return map.get(id);
        }
        else
        {
            String val;

            val = ctx.getString(id);
            map.put(id, val);
            return val;
        }
    }
}
