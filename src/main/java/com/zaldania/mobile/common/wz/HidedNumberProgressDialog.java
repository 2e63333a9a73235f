/*
 * Hides the numeric progress label of a standard progress dialog, leaving the bar and percentage.
 * After the base dialog builds its views, reflection finds the superclass's "mProgressNumber"
 * field and sets that view to GONE. Any reflection failure is logged and the dialog still shows,
 * with the label visible.
 */
package com.zaldania.mobile.common.wz;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zaldania.mobile.util.ExceptionUtil;
import com.zaldania.mobile.util.Logger;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class HidedNumberProgressDialog extends ProgressDialog {
	static final String CNAME = HidedNumberProgressDialog.class.getSimpleName();

	public HidedNumberProgressDialog(Context context) {
		super(context);
	}

	@SuppressWarnings("rawtypes")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The label exists only after super.onCreate has built the layout, so this lookup must
		// come after that call.
		try {
			// Hide the progress number label of the base dialog via reflection
			Method method = TextView.class.getMethod("setVisibility", int.class);
			// getSuperclass() is ProgressDialog only when the runtime class is exactly this one.
			// The field is matched by name, ignoring case, among that class's own declared fields.
			for (Field field : this.getClass().getSuperclass()
					.getDeclaredFields()) {
				if (field.getName().equalsIgnoreCase("mProgressNumber")) {
					field.setAccessible(true);
					TextView mProgressNumber = (TextView) field.get(this);
					method.invoke(mProgressNumber, View.GONE);
				}
			}
		} catch (Exception e) {
			Logger.e(CNAME, ExceptionUtil.exception(e));
		}
	}
}
