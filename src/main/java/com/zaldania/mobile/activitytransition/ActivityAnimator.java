/*
 * Turns a TransitionTypes value into ActivityOptions that pair an enter animation with an exit
 * animation. It returns null on API levels below 17 and for any type without a branch, so callers
 * must handle null.
 */
package com.zaldania.mobile.activitytransition;

import android.app.ActivityOptions;
import android.content.Context;
import android.os.Build;

import com.zaldania.mobile.R;
import com.zaldania.mobile.common.TransitionTypes;

public class ActivityAnimator {
    
    /**
     * Used to resolve the animation resources. It is held for the animator's lifetime.
     */
    private Context context = null;
    
    public ActivityAnimator(Context context) {
        this.context = context;
    }
    
    /**
     * Picks the animation pair by comparing the type against each supported constant in turn; the
     * first match wins.
     */
    public ActivityOptions create(final TransitionTypes type)
    {
        ActivityOptions transition = null;
        // JELLY_BEAN_MR1 is API 17; below it no options are built and the result stays null.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
        {	
    		/* do nothing */
            
        } else
        {
            if(type == TransitionTypes.FLIP_HORIZONTAL)
            {
                // The first resource animates the incoming activity and the second the outgoing
                // one, per makeCustomAnimation's enter and exit arguments.
                transition = ActivityOptions.makeCustomAnimation(context, R.anim.flip_horizontal_in, R.anim.flip_horizontal_out);
            } else if(type == TransitionTypes.FLIP_VERTICAL)
            {
                transition = ActivityOptions.makeCustomAnimation(context, R.anim.flip_vertical_in, R.anim.flip_vertical_out);
            } else if(type == TransitionTypes.FADE)
            {
                transition = ActivityOptions.makeCustomAnimation(context, R.anim.fade_in, R.anim.fade_out);
            } else if(type == TransitionTypes.DISAPPEAR_TOP_LEFT)
            {
                transition = ActivityOptions.makeCustomAnimation(context, R.anim.disappear_top_left_in, R.anim.disappear_top_left_out);
            } else if(type == TransitionTypes.APPEAR_TOP_LEFT)
            {
                transition = ActivityOptions.makeCustomAnimation(context, R.anim.appear_top_left_in, R.anim.appear_top_left_out);
            } else if(type == TransitionTypes.DISAPPEAR_BOTTOM_RIGHT)
            {
                transition = ActivityOptions.makeCustomAnimation(context, R.anim.disappear_bottom_right_in, R.anim.disappear_bottom_right_out);
            } else if(type == TransitionTypes.APPEAR_BOTTOM_RIGHT)
            {
                transition = ActivityOptions.makeCustomAnimation(context, R.anim.appear_bottom_right_in, R.anim.appear_bottom_right_out);
            } else if(type == TransitionTypes.UNZOOM)
            {
                transition = ActivityOptions.makeCustomAnimation(context, R.anim.unzoom_in, R.anim.unzoom_out);
            }
        }
        // Null here means the caller should start the activity without custom options.
        return transition; 
    }
}
