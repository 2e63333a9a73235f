package com.zaldania.mobile.util;

import android.annotation.SuppressLint;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

@SuppressLint("SimpleDateFormat")
public class ConvertUtil {

	private ConvertUtil() {
	}

	static long KBYTE = 1024;
	static long MBYTE = KBYTE * 1024;
	static long GBYTE = MBYTE * 1024;

    /**
     * Encode a original string with character converting
     *
     * @param original
     *            the string to be encoded.
     * @return the encoded string
     * @throws UnsupportedEncodingException
     */
    public static String encodeUrl(final String original)
            throws UnsupportedEncodingException {
        // URLEncoder does form encoding and writes spaces as "+"; the replacements turn that into
        // "%20". A literal plus is already "%2B" and is unaffected. Example: "a b*" becomes
        // "a%20b%2A".
        return URLEncoder.encode(original, "UTF-8").replace("+", "%20")
                .replace("*", "%2A").replace("~", "%7E");
    }

	/**
	 * |Description| Convert a input stream to String
	 **/
	public static String getString(final InputStream in) throws IOException {
		// Null input gives an empty string rather than an exception.
		if (in == null) {
			return "";
		}
		final StringWriter writer = new StringWriter();
		final char[] buffer = new char[1024];
		try {
			final Reader reader = new BufferedReader(new InputStreamReader(in,
					"UTF-8"));
			int n;
			while ((n = reader.read(buffer)) != -1) {
				writer.write(buffer, 0, n);
			}
		} finally {
			// The stream is always closed, even on a read error, so callers must not reuse it.
			in.close();
		}
		return writer.toString();
	}

	/**
	 * |Description| Convert a inputstream to byte array
	 **/
	public static byte[] getBytes(final InputStream is) throws IOException {
		final byte[] bytes;
		// For a ByteArrayInputStream, available() is the exact remaining count, so one read fills
		// the array. Unlike getString, this method leaves the stream open.
		if (is instanceof ByteArrayInputStream) {
			final int size = is.available();
			bytes = new byte[size];
			is.read(bytes, 0, size);
		} else {
			final ByteArrayOutputStream bos = new ByteArrayOutputStream();
			final byte[] buf = new byte[4096];
			int len;
			while ((len = is.read(buf, 0, buf.length)) != -1) {
				bos.write(buf, 0, len);
			}
			bytes = bos.toByteArray();
		}
		return bytes;
	}

	/**
	 * |Description| Returns file size with unit (at most 2 decimal places)
	 *
	 * @param fileSize the size of file in bytes
	 **/
	public static String getFormattedFileSize(final long fileSize) {
		return getFormattedFileSize(fileSize, 2);
	}

	/**
	 * |Description| Returns file size with unit
	 *
	 * @param fileSize the size of file in bytes
	 * @param decimalPlace the maximum number of decimal places
	 **/
	public static String getFormattedFileSize(final long fileSize,
			final int decimalPlace) {
		String sharpValue = "";
		for (int i = 0; i < decimalPlace; i++) {
			sharpValue += "#";
		}
		// decimalPlace 2 gives the pattern ".##": 1536 bytes becomes "1.5 KB" and 1024 becomes "1
		// KB"; trailing zeros are dropped.
		final DecimalFormat df = new DecimalFormat("." + sharpValue);
		if (fileSize >= KBYTE && fileSize < MBYTE) {
			return df.format(((float) fileSize) / KBYTE).toString() + " KB";
		} else if (fileSize >= MBYTE && fileSize < GBYTE) {
			return df.format(((float) fileSize) / MBYTE).toString() + " MB";
		} else if (fileSize >= GBYTE) {
			return df.format(((float) fileSize) / GBYTE).toString() + " GB";
		} else if (fileSize < KBYTE) {
			return Long.toString(fileSize) + " Bytes";
		} else {
			return "";
		}
	}

	/**
	 * return the format of progress text for the given size
	 */
	public static String getProgressFormat(long fileSize) {
		// Boundaries are inclusive at the top, unlike getFormattedFileSize: exactly 1024 bytes
		// selects the Bytes format.
		if (fileSize <= KBYTE) {
			return "%d Bytes / %d Bytes";
		} else if (fileSize > KBYTE && fileSize <= MBYTE) {
			return "%d KB / %d KB";
		} else if (fileSize > MBYTE && fileSize <= GBYTE) {
			return "%d MB / %d MB";
		}  else {
			return "%d GB / %d GB";
		}
	}

    /**
     * return the size scaled to its unit, with at most 2 decimal places
     */
    public static float getFormattedDouble(long fileSize) {
        final DecimalFormat df = new DecimalFormat(".##", DecimalFormatSymbols.getInstance(Locale.US));
        // Same inclusive boundaries as getProgressFormat: 1536 returns 1.5 (KB), while 1024 is
        // returned unscaled.
        if (fileSize <= KBYTE) {
            return fileSize;
        } else if (fileSize > KBYTE && fileSize <= MBYTE) {
            return Float.valueOf(df.format(((float) fileSize) / KBYTE));
        } else if (fileSize > MBYTE && fileSize <= GBYTE) {
            return Float.valueOf(df.format(((float) fileSize) / MBYTE));
        }  else {
            return Float.valueOf(df.format(((float) fileSize) / GBYTE));
        }
    }
}
