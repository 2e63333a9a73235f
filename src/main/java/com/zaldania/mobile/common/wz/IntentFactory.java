/*
 * Builds chooser intents for sending feedback or a recommendation. The feedback path reads the
 * app's version name, puts it in the subject, and fills the body from a string resource formatted
 * with the SDK level and "manufacturer/model". Both bodies are cached in static fields the first
 * time they are built and reused on every later call.
 */
package com.zaldania.mobile.common.wz;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import com.zaldania.mobile.R;
import com.zaldania.mobile.common.ZaldaNiaException;
import com.zaldania.mobile.util.StringUtil;

public class IntentFactory {
	/**
	 * Each is set once per process from the first context passed in and is never rebuilt, so later
	 * locale or resource changes do not reach them.
	 */
	static String feedbackMessage = null;
	static String recommendMessage = null;

	public static Intent createFeedbackIntent(Context context)
			throws ZaldaNiaException, PackageManager.NameNotFoundException {
		// versionName is read from this app's own package info. Its NameNotFoundException is
		// passed on to the caller.
		String versionNum = context.getPackageManager().getPackageInfo(
				context.getPackageName(), 0).versionName;
		return createFeedbackIntent(context, versionNum);
	}

	public static Intent createFeedbackIntent(Context context, String version)
			throws ZaldaNiaException, PackageManager.NameNotFoundException {
		// A null context or an empty version is refused before any intent is built.
		if (context == null || StringUtil.isEmpty(version)) {
			throw new ZaldaNiaException("Context is null or version is empty");
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		String[] emails = new String[] { context
				.getString(R.string.feedback_email_address) };
		intent.putExtra(Intent.EXTRA_EMAIL, emails);
		intent.putExtra(Intent.EXTRA_SUBJECT, "[ZaldaNia" + version
				+ "] I need your help");
		intent.setType("plain/text");
		if (feedbackMessage == null) {
			feedbackMessage = String.format(context
					.getString(R.string.feedback_email_body), Build.VERSION.SDK_INT, Build.MANUFACTURER + "/" + Build.MODEL);
		}
		intent.putExtra(Intent.EXTRA_TEXT, feedbackMessage);
		// The send intent is wrapped in a chooser titled from resources, so the caller gets the
		// chooser rather than the raw ACTION_SEND intent.
		return Intent.createChooser(intent, context
				.getString(R.string.send_email_title));
	}

	public static Intent createRecommendIntent(Context context)
			throws ZaldaNiaException {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_SUBJECT, "Try ZaldaNia Mobile");
		intent.setType("plain/text");
		if (recommendMessage == null) {
			recommendMessage = context
					.getString(R.string.recommend_email_body);
		}
		intent.putExtra(Intent.EXTRA_TEXT, recommendMessage);
		return Intent.createChooser(intent, context
				.getString(R.string.send_email_title));
	}
}
