/*
 * Shows short or long toasts from a resource id or a literal string. A null context shows nothing,
 * and so does a null or empty string for the string overloads. Any exception during lookup or
 * display is swallowed and logged only when Constants.DEBUG is on.
 */
package com.zaldania.mobile.common.wz;

import android.content.Context;
import android.widget.Toast;

import com.zaldania.mobile.common.Constants;
import com.zaldania.mobile.util.ExceptionUtil;
import com.zaldania.mobile.util.Logger;
import com.zaldania.mobile.util.StringUtil;

public class ToastFactory {
	static String CNAME = ToastFactory.class.getSimpleName();

	static public void showShort(Context context, int textId) {
		if (context != null) {
			try {
				// The resource lookup sits inside the try, so an unknown id is caught here instead
				// of reaching the caller.
				Toast.makeText(context, context.getString(textId),
						Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
				if (Constants.DEBUG) {
					Logger.e(CNAME, ExceptionUtil.exception(e));
				}
			}
		}
	}

	static public void showShort(Context context, String text) {
		// Unlike the id overload, empty text is filtered here, so no blank toast appears.
		if (context != null && !StringUtil.isEmpty(text)) {
			try {
				Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
				if (Constants.DEBUG) {
					Logger.e(CNAME, ExceptionUtil.exception(e));
				}
			}
		}
	}

	static public void showLong(Context context, int textId) {
		if (context != null) {
			try {
				Toast.makeText(context, context.getString(textId),
						Toast.LENGTH_LONG).show();
			} catch (Exception e) {
				if (Constants.DEBUG) {
					Logger.e(CNAME, ExceptionUtil.exception(e));
				}
			}
		}
	}

	static public void showLong(Context context, String text) {
		if (context != null && !StringUtil.isEmpty(text)) {
			try {
				Toast.makeText(context, text, Toast.LENGTH_LONG).show();
			} catch (Exception e) {
				if (Constants.DEBUG) {
					Logger.e(CNAME, ExceptionUtil.exception(e));
				}
			}
		}
	}
}
