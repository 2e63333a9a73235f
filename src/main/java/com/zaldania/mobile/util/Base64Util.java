package com.zaldania.mobile.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

public class Base64Util {
	
	/** Creates a new instance of Base64. */
    private Base64Util() {
		super();
    }
    
    /**
     * Encode a string 
     * 
     * @param txt the string to be encoded.
     * @return the encoded string
     * @throws UnsupportedEncodingException 
     */
   
    public static String encode(final String txt) throws UnsupportedEncodingException{
    	// Base64.DEFAULT wraps the output every 76 characters and ends it with a newline.
    	return Base64.encodeToString(txt.getBytes("UTF-8"), Base64.DEFAULT);
    }
    
    /**
     * Decode a string 
     * 
     * @param txt the string to be decoded.
     * @return the decoded string
     * @throws UnsupportedEncodingException 
     */
    
    public static String decode(final String txt) throws UnsupportedEncodingException{
    	// Malformed input throws IllegalArgumentException from Base64.decode, not
    	// UnsupportedEncodingException.
    	return new String(Base64.decode(txt, Base64.DEFAULT), "UTF-8");
    }
    
}
