/*
 * Downloads user avatars and application icons from the server as streams or decoded bitmaps. Each
 * stream method checks the login through AuthService.isLogined(Context) and appends an encoded id
 * or URL as a query parameter. It then opens a one-minute GET through a fresh WebClient. The
 * bitmap methods wrap those streams, decode them with BitmapFactory and close them. rUrl is
 * overwritten on every call.
 */
package com.zaldania.mobile.logic;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zaldania.mobile.common.Constants;
import com.zaldania.mobile.common.ZaldaNiaException;
import com.zaldania.mobile.util.ConvertUtil;
import com.zaldania.mobile.util.Logger;
import com.zaldania.mobile.util.WebClient;

import java.io.BufferedInputStream;
import java.io.IOException;

/**
 * MCA server file API
 *
 */
public class FileService extends AbstractService {

	private FileService() {
		super();
	}

	public static FileService newInstance() {
		return new FileService();
	}

	/**
	 * gets BufferedInputStream for downloading avatar
	 */
	public BufferedInputStream getAvatarStream(Context ctx, String userId) throws Exception {
		if (!AuthService.isLogined(ctx)) {
			throw new ZaldaNiaException(AuthService.ERROR_AUTH_INFO);
		}
		// Uses only the true variant of authServerUrl, with no fallback to the other server URL.
		// The caller owns the returned stream and must close it.
		rUrl = super.attachUrl(Constants.authServerUrl(ctx, true),
				"/api/mca/v1/users/get-avatar?userId=" + ConvertUtil.encodeUrl(userId));
		WebClient wc = WebClient.create();
		// sessionId is the inherited copy of AuthService.sessionId taken when this instance was
		// constructed, so this instance does not pick up a login loaded later.
		return new BufferedInputStream(wc.getStream(ctx, rUrl, sessionId, Constants.TIME_01_MINUTE));
	}

	/**
	 * Get bitmap image of avatar
	 *
	 */
	public Bitmap getAvatarBitmap(Context ctx, String userId) throws Exception {
		if (!AuthService.isLogined(ctx)) {
			throw new ZaldaNiaException(AuthService.ERROR_AUTH_INFO);
		}
		// try-with-resources closes the stream on both return and error. decodeStream yields null
		// rather than throwing when the data is not a decodable image.
		try (BufferedInputStream in = getAvatarStream(ctx, userId)) {
			Bitmap icon = BitmapFactory.decodeStream(in);
			return icon;
		} catch (OutOfMemoryError e) {
			if (Constants.DEBUG) {
				Logger.e(CNAME, "OutOfMemoryError : " + e.toString());
			}
			// An OutOfMemoryError during decoding reaches callers as a plain IOException, after a
			// garbage-collection request.
			System.gc();
			throw new IOException("IOException");
		}
	}

	/**
	 * Gets BufferedInputStream for small Icon
	 */
	public BufferedInputStream getSmallIconStream(Context ctx, String applicationId) throws Exception {
		if (!AuthService.isLogined(ctx)) {
			throw new ZaldaNiaException(AuthService.ERROR_AUTH_INFO);
		}
		rUrl = super.attachUrl(Constants.authServerUrl(ctx, true),
				"/api/mca/v1/applications/get-small-icon?applicationId=" + ConvertUtil.encodeUrl(applicationId));
		WebClient wc = WebClient.create();
		return new BufferedInputStream(wc.getStream(ctx, rUrl, sessionId, Constants.TIME_01_MINUTE));
	}

	/**
	 * Get bitmap image of a small icon
	 *
	 */
	public Bitmap getSmallIconBitmap(Context ctx, String pApplicationId) throws Exception {
		if (!AuthService.isLogined(ctx)) {
			throw new ZaldaNiaException(AuthService.ERROR_AUTH_INFO);
		}
		// Uses the same decoding, closing and OutOfMemoryError handling as getAvatarBitmap.
		try (BufferedInputStream in = getSmallIconStream(ctx, pApplicationId)) {
			Bitmap icon = BitmapFactory.decodeStream(in);
			return icon;
		} catch (OutOfMemoryError e) {
			if (Constants.DEBUG) {
				Logger.e(CNAME, "OutOfMemoryError : " + e.toString());
			}
			System.gc();
			throw new IOException("IOException");
		}
	}

	/**
	 * Gets BufferedInputStream for downloading the icon of a web application
	 */
	public BufferedInputStream getWebAppIconStream(Context ctx, String webAppUrl) throws Exception {
		if (!AuthService.isLogined(ctx)) {
			throw new ZaldaNiaException(AuthService.ERROR_AUTH_INFO);
		}
		rUrl = super.attachUrl(Constants.authServerUrl(ctx, true),
				"/api/mca/v1/applications/find-web-application-icon?webAppUrl=" + ConvertUtil.encodeUrl(webAppUrl));
		WebClient wc = WebClient.create();
		return new BufferedInputStream(wc.getStream(ctx, rUrl, sessionId, Constants.TIME_01_MINUTE));
	}

	/**
	 * Get Bitmap image of the icon of the web application
	 *
	 */
	public Bitmap getWebAppBitmap(Context ctx, String pWebAppUrl) throws Exception {
		if (!AuthService.isLogined(ctx)) {
			throw new ZaldaNiaException(AuthService.ERROR_AUTH_INFO);
		}
		// Uses the same decoding, closing and OutOfMemoryError handling as getAvatarBitmap, on the
		// web-app icon stream.
		try (BufferedInputStream in = getWebAppIconStream(ctx, pWebAppUrl)) {
			Bitmap icon = BitmapFactory.decodeStream(in);
			return icon;
		} catch (OutOfMemoryError e) {
			if (Constants.DEBUG) {
				Logger.e(CNAME, "OutOfMemoryError : " + e.toString());
			}
			System.gc();
			throw new IOException("IOException");
		}
	}

}
