/*
 * Pairs a Context with a task that takes String parameters, reports Integer progress and produces
 * a Bitmap. newInstance fills both fields.
 */
package com.zaldania.mobile.vo;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

public class AsyncTaskVO {
    
    public Context ctx;
    
    public AsyncTask<String, Integer, Bitmap> task;
    
    public AsyncTaskVO() {
        
        // Default Constructor
    }
    
    public static AsyncTaskVO newInstance(Context ctx, AsyncTask<String, Integer, Bitmap> task) {
        
        AsyncTaskVO vo = new AsyncTaskVO();
        vo.ctx = ctx;
        vo.task = task;
        
        return vo;
    }
    
    /**
     * Drops both references so that this holder no longer keeps the Context or the task reachable.
     */
    public void clear() {
        
        this.ctx = null;
        this.task = null;
    }
}
