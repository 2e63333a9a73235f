/*
 * Declares two calls: retain, returning a boolean, and restore, taking an Activity.
 */
package com.zaldania.mobile.misc;

import android.app.Activity;

public interface NonConfigurationInstance {
  boolean retain();

  void restore(Activity activity);
}
