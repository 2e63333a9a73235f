/*
 * Creates preconfigured progress dialogs in four forms: spinner with default text, spinner with
 * title and message, horizontal bar with the number label hidden, and horizontal bar with title
 * and message. Each form sets cancelability from the caller and turns off cancel-on-outside-touch.
 * Callers still call show() themselves.
 */
package com.zaldania.mobile.common.wz;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;

public class ProgressDialogFactory {
	final static String loading = "Loading...";
	/**
	 * Only the title/message spinner overload, and the two-argument one through it, pass this
	 * theme. The bar overloads use the context's default theme.
	 */
	private static int style = AlertDialog.THEME_HOLO_DARK;

	public static ProgressDialog create(Context context, boolean cancelable) {
		// Delegates with an empty title and the fixed "Loading..." message.
		return create(context, "", loading, cancelable);
	}
	
	public static ProgressDialog create(Context context, String title, String message, boolean cancelable) {
		ProgressDialog pd = new ProgressDialog(context, style);
		pd.setTitle(title);
		pd.setMessage(message);
		pd.setCancelable(cancelable);
		pd.setCanceledOnTouchOutside(false);
		return pd;
	}

	public static ProgressDialog create(Context context, int Initial, int Max, boolean cancelable) {
		// Uses the subclass so the "current/max" number is hidden. This form has no title or
		// message.
		ProgressDialog pd = new HidedNumberProgressDialog(context);
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pd.setProgress(Initial);
		pd.setMax(Max);
		pd.setCancelable(cancelable);
		pd.setCanceledOnTouchOutside(false);
		return pd;
	}
	
	public static ProgressDialog create(Context context, String title, String message, int Initial, int Max, boolean cancelable) {
		ProgressDialog pd = new ProgressDialog(context);
		pd.setTitle(title);
		pd.setMessage(message);
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pd.setProgress(Initial);
		pd.setMax(Max);
		pd.setCancelable(cancelable);
		pd.setCanceledOnTouchOutside(false);
		return pd;
	}
}
