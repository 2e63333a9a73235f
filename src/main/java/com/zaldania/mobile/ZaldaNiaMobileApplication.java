package com.zaldania.mobile;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.util.Log;

import com.zaldania.mobile.cache.DiskLruImageCache;
import com.zaldania.mobile.common.Constants;
import com.zaldania.mobile.common.ZaldaNiaException;
import com.zaldania.mobile.listener.OnRefreshAppsListListener;
import com.zaldania.mobile.listener.OnUserDataChangedListener;
import com.zaldania.mobile.logic.AuthService;
import com.zaldania.mobile.sqlite.helper.DatabaseHelper;
import com.zaldania.mobile.util.ExceptionUtil;
import com.zaldania.mobile.util.Logger;

import java.lang.ref.SoftReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ZaldaNiaMobileApplication extends Application {
	
    public static final String CNAME = ZaldaNiaMobileApplication.class.getSimpleName();
    public static Context context;
   
	// database
	private static DatabaseHelper database = null;
	public static Application app = null;
	
	public static DiskLruImageCache mAppImageDiskCache;
	public static DiskLruImageCache mUserProfileDiskCache;
	
	/***************************** Params for Application Image Cache *******************************/
	/**
	 * Set of reusable App Image bitmaps.
	 */
	private static Set<SoftReference<Bitmap>> mReusableAppBitmaps = Collections
			.synchronizedSet(new HashSet<SoftReference<Bitmap>>());

	/**
	 * Memory cache of bitmap(s). The key is the application id and value is
	 * Bitmap.
	 */
	public static LruCache<String, Bitmap> mApplicationImageMemCache = new LruCache<String, Bitmap>(
			Constants.APP_IMAGE_CACHE_SIZE) {

		/**
		 * Returns the size of an entry.
		 * @param key 
		 * @param bitmap
		 * @return int size of bitmap in KB
		 */
		@Override
		protected int sizeOf(String key, Bitmap bitmap) {
			// The cache budget is counted in KB, so APP_IMAGE_CACHE_SIZE is read as KB. Example: a
			// 100 × 100 ARGB_8888 bitmap is 40000 bytes and counts as 39. Anything under 1024
			// bytes counts as 0.
			return bitmap.getByteCount() / 1024;
		}
	};

	/***************************** Params for User Profile Image Cache *******************************/
	
	/**
	 * Set of reusable User Profile bitmaps.
	 */
	private static Set<SoftReference<Bitmap>> mReusableUserProfileBitmaps = Collections
			.synchronizedSet(new HashSet<SoftReference<Bitmap>>());

	/**
	 * Memory cache of bitmap(s). The key is the user id and value is
	 * Bitmap.
	 */
	public static LruCache<String, Bitmap> mUserProfileMemCache = new LruCache<String, Bitmap>(
			Constants.USER_PROFILE_CACHE_SIZE) {

		/**
		 * Returns the size of an entry.
		 * @param key
		 * @param bitmap
		 * @return int size of bitmap in KB
		 */
		@Override
		protected int sizeOf(String key, Bitmap bitmap) {
			// Same KB units as the app image cache, so USER_PROFILE_CACHE_SIZE is a KB budget.
			return bitmap.getByteCount() / 1024;
		}
	};
	
    private static List<OnUserDataChangedListener> mUserDataObservers = new ArrayList<OnUserDataChangedListener>(); 
    private static List<OnRefreshAppsListListener> mAppsDataObservers = new ArrayList<OnRefreshAppsListListener>(); 
	
	@Override
	public void onCreate() {
		// StrictMode is enabled before the database helper is created, so that work already runs
		// under the policy.
		maybeSetupStrictMode();
		super.onCreate();
		getDBInstance(getApplicationContext());
		// app is set only after the database setup. The disk cache code reads it as its context,
		// so that code must not run before onCreate returns.
		app = this;
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		try {
			// This is only a hint to the runtime; the memory caches are not cleared here.
			System.gc();
		} catch (Exception e) {
			if (Constants.DEBUG) {Logger.e(CNAME, ExceptionUtil.exception(e));}
		}
	}

	/**
	 * Only the first call creates the helper and keeps its context. Later calls return that
	 * instance whatever context they pass.
	 */
	public synchronized static DatabaseHelper getDBInstance(Context context) {
		if (database == null) {
			database = new DatabaseHelper(context);
		} 
		return database;
	}

	/**
	 * Sets up the app image and user profile image disk caches for the
	 * current user.
	 */
	public void setUpDiskCache() {
		setUpAppImageDiskCache();
		setUpUserProfileDiskCache();
	}

	/**
	 * Internal method to set up the App Image Disk Cache.
	 */
	private void setUpAppImageDiskCache() {
		Context ctx = ZaldaNiaMobileApplication.app;  
		Logger.d(CNAME, "App Image Memory Cache Size : " + Constants.APP_IMAGE_CACHE_SIZE);
		try {
			// Each user gets a separate subdirectory, so setUpDiskCache must run again after the
			// user id changes. DISK_CACHE_SIZE is 10 × 1024 × 1024 bytes, i.e. 10 MB. On
			// ZaldaNiaException the field keeps its previous value.
			String appImageSubDir = "appImage/"
					+ AuthService.getUserId(ctx);
			mAppImageDiskCache = new DiskLruImageCache(ctx, appImageSubDir,
					Constants.DISK_CACHE_SIZE, Constants.COMPRESS_FORMAT,
					Constants.CACHE_IMAGE_COMPRESS_QUALITY);
		} catch (ZaldaNiaException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Internal method to set up the User Profile Disk Cache.
	 */
	private void setUpUserProfileDiskCache() {
		Context ctx = ZaldaNiaMobileApplication.app; 
		Logger.d(CNAME, "User Profile Memory Cache Size : " + Constants.USER_PROFILE_CACHE_SIZE);
		try {
			String userProfileSubDir = "userProfile/"
					+ AuthService.getUserId(ctx);
			mUserProfileDiskCache = new DiskLruImageCache(ctx,
					userProfileSubDir, Constants.DISK_CACHE_SIZE,
					Constants.COMPRESS_FORMAT,
					Constants.CACHE_IMAGE_COMPRESS_QUALITY);
		} catch (ZaldaNiaException e) {
			e.printStackTrace();
		}
	}

    /**
     * Duplicates are detected with equals, so registering the same component twice keeps one
     * entry.
     */
    public static void registerUserDataChangedListener(OnUserDataChangedListener component) {
    	if (!mUserDataObservers.contains(component)) {
    		mUserDataObservers.add(component);
    	}
    }
    
    public static void unregisterUserDataChangedListener(OnUserDataChangedListener component) {
    	mUserDataObservers.remove(component);
    }

    public static void notifyUserDataChangedObservers() {
    	// Null entries are skipped, and a failing listener is logged without stopping the rest.
    	// Registering a listener from inside onRefresh changes the list mid-iteration and throws
    	// ConcurrentModificationException.
    	for (OnUserDataChangedListener component : mUserDataObservers) {
	    	Logger.v(CNAME, "notifyUserDataChangedObservers()");
		    if (component != null) {
		    	try {
		    		component.onRefresh();
		    	} catch (Exception ex) {
		    		Logger.w(CNAME, "Failure when notifying " + ex.toString());
		    	}
		    }
	    } 
    }

    public static void registerRefreshAppsListListener(OnRefreshAppsListListener component) {
    	if (!mAppsDataObservers.contains(component)) {
    		mAppsDataObservers.add(component);
    	}
    }
    
    public static void unregisterRefreshAppsListListener(OnRefreshAppsListListener component) {
    	mAppsDataObservers.remove(component);
    }

    public static void notifyRefreshAppsListObservers() {
    	for (OnRefreshAppsListListener component : mAppsDataObservers) {
	    	Logger.v(CNAME, "notifyRefreshAppsListObservers()");
		    if (component != null) {
		    	try {
		    		component.onRefresh();
		    	} catch (Exception ex) {
		    		Logger.w(CNAME, "Failure when notifying " + ex.toString());
		    	}
		    }
	    } 
    }
    
	/**
	 * Enables Strict Mode when not in debug mode.
	 */
    private void maybeSetupStrictMode() {
		if (Constants.DEBUG) {
			return;
		}
		try {
			// StrictMode is looked up by reflection so that a platform without it only logs the
			// failure. enableDefaults is static, so the receiver passed to invoke is ignored.
			Class<?> strictMode = Class.forName("android.os.StrictMode");
			Method enableDefaults = strictMode.getMethod("enableDefaults");
			enableDefaults.invoke(strictMode);
		} catch (Exception ex) {
			Log.d(CNAME, "Failed to turn on strict mode", ex);
		}
	}

	/**
	 * Adds application bitmap to the memory cache, or to the disk cache if it
	 * is already cached in memory.
	 * 
	 * @param applicationId
	 * @param bitmap
	 */
	public static void addApplicationImageToCache(String applicationId, Bitmap bitmap) { 
		if (applicationId == null || applicationId.isEmpty() || (bitmap == null)) {
			return;
		}
		// A new bitmap goes to memory only. It is written to disk only when a copy is already
		// cached for the id and the disk cache exists, and that cached copy in memory is left as it is.
		if (ZaldaNiaMobileApplication.getApplicationBitmapFromCache(applicationId) == null) {
			ZaldaNiaMobileApplication.mApplicationImageMemCache.put(applicationId, bitmap);
		} else if (mAppImageDiskCache != null && !mAppImageDiskCache.containsKey(applicationId)) {
			ZaldaNiaMobileApplication.mAppImageDiskCache.put(applicationId, bitmap);
		}
	}

	/**
	 * Returns the application image for the given id from the memory cache,
	 * or from the disk cache if available.
	 * 
	 * @param applicationId
	 * @return the image as a bitmap
	 */
	public static Bitmap getApplicationBitmapFromCache(String applicationId) {
		if (applicationId == null || applicationId.isEmpty()) {
			return null;
		}
		Bitmap bitmap = ZaldaNiaMobileApplication.mApplicationImageMemCache.get(applicationId);
		if (bitmap == null) {
			// When the disk cache is still null it is only created here, so this call returns the
			// memory result, null, and the disk is first read on a later call.
			if (ZaldaNiaMobileApplication.mAppImageDiskCache == null) {
				Context ctx = ZaldaNiaMobileApplication.app; 
				try {
					String appImageSubDir = "appImage/" + AuthService.getUserId(ctx);
					ZaldaNiaMobileApplication.mAppImageDiskCache = new DiskLruImageCache(ctx, appImageSubDir, Constants.DISK_CACHE_SIZE, Constants.COMPRESS_FORMAT, Constants.CACHE_IMAGE_COMPRESS_QUALITY);
				} catch (ZaldaNiaException e) {
					e.printStackTrace();
				}
			} else if (ZaldaNiaMobileApplication.mAppImageDiskCache.containsKey(applicationId)) {
				Bitmap diskImage = ZaldaNiaMobileApplication.mAppImageDiskCache.getBitmap(applicationId);
				// A disk hit is copied into memory so the next lookup for this id skips the disk.
				ZaldaNiaMobileApplication.mApplicationImageMemCache.put(applicationId, diskImage);
				return diskImage;
			}
		}
		return bitmap;
	}

	/**
	 * Adds user profile image to the memory cache, or to the disk cache if it
	 * is already cached in memory.
	 * 
	 * @param userId
	 * @param bitmap
	 */
	public static void addUserProfileImageToCache(String userId, Bitmap bitmap) {
		if (userId == null || userId.isEmpty() || (bitmap == null)) {
			return;
		}
		// Same rule as for app images: memory first, and disk only once a copy is already cached.
		if (ZaldaNiaMobileApplication.getUserProfileImageFromCache(userId) == null) {
			ZaldaNiaMobileApplication.mUserProfileMemCache.put(userId, bitmap);
		} else if (mUserProfileDiskCache != null && !mUserProfileDiskCache.containsKey(userId)) {
			ZaldaNiaMobileApplication.mUserProfileDiskCache.put(userId, bitmap);
		}
	}

	/**
	 * Returns the user profile image for the given user id from the memory
	 * cache, or from the disk cache if available.
	 * 
	 * @param userId
	 * @return the image as a bitmap
	 */
	public static Bitmap getUserProfileImageFromCache(String userId) { 
		if (userId == null || userId.isEmpty()) {
			return null;
		} 
		Bitmap bitmap = ZaldaNiaMobileApplication.mUserProfileMemCache.get(userId);
		if (bitmap == null) {
			if (ZaldaNiaMobileApplication.mUserProfileDiskCache == null) {
				Context ctx = ZaldaNiaMobileApplication.app; 
				try {
					String userProfileSubDir = "userProfile/" + AuthService.getUserId(ctx);
					ZaldaNiaMobileApplication.mUserProfileDiskCache = new DiskLruImageCache(ctx, userProfileSubDir, Constants.DISK_CACHE_SIZE, Constants.COMPRESS_FORMAT, Constants.CACHE_IMAGE_COMPRESS_QUALITY);
				} catch (ZaldaNiaException e) {
					e.printStackTrace();
				}
			} else if (ZaldaNiaMobileApplication.mUserProfileDiskCache.containsKey(userId)) {
				Bitmap diskImage = ZaldaNiaMobileApplication.mUserProfileDiskCache.getBitmap(userId);
				ZaldaNiaMobileApplication.mUserProfileMemCache.put(userId, diskImage);
				ZaldaNiaMobileApplication.mUserProfileDiskCache.put(userId, diskImage);
				return diskImage;
			}
		}
		return bitmap;
	}
}
