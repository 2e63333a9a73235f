/*
 * Keeps bitmaps as compressed files, one per encoded key, and tracks each file's size in an
 * access-ordered map whose running total drives eviction. put writes the file, records it and
 * trims. getBitmap decodes the file and touches both the map order and the file time, so the order
 * survives a reopen. The constructor rebuilds the map and the total from the directory. All public
 * methods are synchronized, so the map, the total and the files change together.
 */
package com.zaldania.mobile.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zaldania.mobile.common.Constants;
import com.zaldania.mobile.common.ZaldaNiaException;
import com.zaldania.mobile.util.ExceptionUtil;
import com.zaldania.mobile.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Bitmap cache of one file per key in a subdirectory of the app's cache directory. Once the
 * files pass maxBytes, the least recently used ones are deleted. Use order lives in memory and
 * is rebuilt from the files' modification times when a cache is opened.
 */
public class DiskLruImageCache {

	static final String CNAME = DiskLruImageCache.class.getSimpleName();

	private final File mCacheDir;
	private final int mMaxBytes;
	private final Bitmap.CompressFormat mCompressFormat;
	private final int mQuality;

	/** File name to file size, in access order (eldest first) */
	private final LinkedHashMap<String, Long> mEntries = new LinkedHashMap<String, Long>(16, 0.75f, true);
	/**
	 * Sum of the sizes in mEntries, in bytes. Every add and remove adjusts it, so trimToSize can
	 * compare it with mMaxBytes.
	 */
	private long mSize = 0;

	/**
	 * Opens (creating it if needed) the cache in getCacheDir()/subDir. Throws when there is no
	 * context or the directory can't be made.
	 */
	public DiskLruImageCache(Context context, String subDir, int maxBytes,
			Bitmap.CompressFormat compressFormat, int quality) throws ZaldaNiaException {
		// A null context and a missing cache directory end in the same exception.
		File baseDir = (context == null) ? null : context.getCacheDir();
		if (baseDir == null) {
			throw new ZaldaNiaException("No cache directory for " + subDir);
		}
		mCacheDir = new File(baseDir, subDir);
		if (!mCacheDir.isDirectory() && !mCacheDir.mkdirs()) {
			throw new ZaldaNiaException("Cannot create " + mCacheDir);
		}
		mMaxBytes = maxBytes;
		mCompressFormat = compressFormat;
		mQuality = quality;

		// listFiles gives null when the directory can't be read, and the cache then starts empty.
		File[] files = mCacheDir.listFiles();
		if (files != null) {
			// Oldest first, so the most recently written file ends up as the most recent entry.
			Arrays.sort(files, new Comparator<File>() {
				@Override
				public int compare(File a, File b) {
					return Long.compare(a.lastModified(), b.lastModified());
				}
			});
			for (File f : files) {
				if (f.isFile()) {
					mEntries.put(f.getName(), f.length());
					mSize += f.length();
				}
			}
		}
		// Files found on disk may already pass maxBytes. The oldest by modification time are then
		// deleted until the total fits.
		trimToSize();
	}

	public synchronized boolean containsKey(String key) {
		return (key != null) && mEntries.containsKey(fileName(key));
	}

	/**
	 * Writes the bitmap under key, replacing an older one, then trims the cache. A failure is
	 * only logged and leaves no entry.
	 */
	public synchronized void put(String key, Bitmap bitmap) {
		if ((key == null) || (bitmap == null)) {
			return;
		}
		String name = fileName(key);
		// Removing first keeps mSize right when a key is written twice: the old size is subtracted
		// before the new one is added.
		remove(name);
		File file = new File(mCacheDir, name);
		boolean written = false;
		try (OutputStream out = new FileOutputStream(file)) {
			written = bitmap.compress(mCompressFormat, mQuality, out);
		} catch (Exception e) {
			written = false;
			if (Constants.DEBUG) {
				Logger.e(CNAME, ExceptionUtil.exception(e));
			}
		}
		if (written) {
			// Example: with maxBytes 100 and 80 bytes cached, a 30-byte file makes mSize 110. The
			// trim then deletes the eldest entries until the total is 100 or less. A file larger
			// than maxBytes on its own is deleted by that trim too, since it is the last entry
			// left.
			mEntries.put(name, file.length());
			mSize += file.length();
			trimToSize();
		} else {
			file.delete();
		}
	}

	/**
	 * The bitmap stored under key, or null; a hit makes the entry the most recently used.
	 */
	public synchronized Bitmap getBitmap(String key) {
		if (key == null) {
			return null;
		}
		String name = fileName(key);
		// The get also moves the entry to the most recent end, because the map is in access order.
		if (mEntries.get(name) == null) {
			return null;
		}
		File file = new File(mCacheDir, name);
		Bitmap bitmap = null;
		try (InputStream in = new FileInputStream(file)) {
			bitmap = BitmapFactory.decodeStream(in);
		} catch (Exception e) {
			if (Constants.DEBUG) {
				Logger.e(CNAME, ExceptionUtil.exception(e));
			}
		}
		if (bitmap == null) {
			// Unreadable or deleted from outside: drop it.
			remove(name);
		} else {
			// The new file time carries the use order over to the next cache opened on this
			// directory.
			file.setLastModified(System.currentTimeMillis());
		}
		return bitmap;
	}

	/**
	 * Deletes every cached file; the directory stays, so the cache can be used again.
	 */
	public synchronized void clearCache() {
		File[] files = mCacheDir.listFiles();
		if (files != null) {
			for (File f : files) {
				f.delete();
			}
		}
		mEntries.clear();
		mSize = 0;
	}

	private void remove(String name) {
		Long size = mEntries.remove(name);
		if (size != null) {
			mSize -= size;
		}
		// The file is deleted even when the map had no entry, so a stray file of that name goes
		// too.
		new File(mCacheDir, name).delete();
	}

	private void trimToSize() {
		Iterator<Map.Entry<String, Long>> it = mEntries.entrySet().iterator();
		// The iterator starts at the least recently used entry. The loop stops once the total fits
		// or the map is empty.
		while ((mSize > mMaxBytes) && it.hasNext()) {
			Map.Entry<String, Long> eldest = it.next();
			it.remove();
			mSize -= eldest.getValue();
			new File(mCacheDir, eldest.getKey()).delete();
			if (Constants.DEBUG) {
				Logger.d(CNAME, "evicted " + eldest.getKey());
			}
		}
	}

	/**
	 * Keys are ids, but are encoded so any key makes one safe file name.
	 */
	private static String fileName(String key) {
		try {
			// For example, key "a/b" becomes "a%2Fb", so the name holds no path separator.
			return URLEncoder.encode(key, "UTF-8");
		} catch (Exception e) {
			return Integer.toHexString(key.hashCode());
		}
	}
}
