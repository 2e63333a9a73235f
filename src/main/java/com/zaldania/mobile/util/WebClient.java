/*
 * Performs synchronous HTTP GET and POST requests and returns the response body as a UTF-8 string,
 * or as a raw stream from getStream. Each method first checks its arguments and throws IOException
 * when a required one is empty. It then asks WebClientFactory for a new HttpClient and a prepared
 * request, executes the request and reads the entity. Requests given a sid carry it in the
 * access-token header that the factory adds. Timeouts are read timeouts in milliseconds, and in
 * the post overloads a value of 0 selects the factory defaults.
 */
package com.zaldania.mobile.util;

import android.content.Context;

import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.NameValuePair;
import ch.boye.httpclientandroidlib.client.HttpClient;
import ch.boye.httpclientandroidlib.client.methods.HttpGet;
import ch.boye.httpclientandroidlib.client.methods.HttpPost;
import ch.boye.httpclientandroidlib.entity.ByteArrayEntity;
import ch.boye.httpclientandroidlib.message.BasicHeader;
import ch.boye.httpclientandroidlib.util.EntityUtils;

import com.zaldania.mobile.common.Constants;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebClient {
    
    static final String CNAME = WebClient.class.getSimpleName();
    
    /**
     * Returns a new instance, which only the getStream methods need; every other method is static.
     */
    public static WebClient create() {
        
        return new WebClient();
    }
    
    /**
     * Sends a GET without the access-token header, using the default connect and read timeouts,
     * and returns the whole body decoded as UTF-8. An empty url is rejected before any client is
     * built.
     */
    public static String get(Context c, String url) throws Exception {
        
        // If the URL is empty, throw an exception
        if (StringUtil.isEmpty(url)) {
            
            throw new IOException("url is null");
        }
        
        // Otherwise, continue
        else {
            
            // A new client and connection pool are built on every call, so nothing is reused
            // between requests.
            HttpClient httpClient = WebClientFactory.createHttpClient(c);
            HttpGet httpGet = WebClientFactory.createHttpGet(url);
            
            HttpResponse res = httpClient.execute(httpGet);
            // The body is returned whatever the HTTP status, so an error page reaches the caller
            // as ordinary text.
            return EntityUtils.toString(res.getEntity(), "UTF-8");
        }
    }
    
    /**
     * Same as the one-argument GET, except that createHttpGet adds the sid as the access-token
     * header, so both url and sid must be non-empty.
     */
    public static String get(Context c, String url, String sid) throws Exception {
        
        // If the URL or SID is empty, throw an exception
        if (StringUtil.isEmpty(url) || StringUtil.isEmpty(sid)) {
            
            throw new IOException("url or sid is null");
        }
        
        // Otherwise, continue
        else {
            
            HttpClient httpClient = WebClientFactory.createHttpClient(c);
            HttpGet httpGet = WebClientFactory.createHttpGet(url, sid);
            
            HttpResponse res = httpClient.execute(httpGet);
            return EntityUtils.toString(res.getEntity(), "UTF-8");
        }
    }
    
    /**
     * The timeout becomes the socket read timeout while the connect timeout stays at the factory
     * default. Unlike the post overloads, a timeout of 0 is handed to the factory unchanged rather
     * than mapped to the default client.
     */
    public static String get(Context c, String url, String sid, int timeout) throws Exception {
        
        // If the URL or SID is empty, throw an exception
        if (StringUtil.isEmpty(url) || StringUtil.isEmpty(sid)) {
            
            throw new IOException("url or sid is null");
        }
        
        // Otherwise, continue
        else {
            
            HttpClient httpclient = WebClientFactory.createHttpClient(c, timeout);
            HttpGet httpGet = WebClientFactory.createHttpGet(url, sid);
            
            HttpResponse res = httpclient.execute(httpGet);
            return EntityUtils.toString(res.getEntity(), "UTF-8");
        }
    }
    
    /**
     * Delegates to the four-argument version with the default read timeout. On any exception the
     * result is null, so callers must check for null before reading.
     */
    public InputStream getStream(Context c, String url, String sid) throws IOException {
        
        InputStream ip = null;
        
        try {
            
            // 300000 ms, a five-minute read timeout.
            ip = getStream(c, url, sid, Constants.SOCKET_TIMEOUT);
        }
        
        catch (Exception e) {
        }
        
        return ip;
    }
    
    
    
    /**
     * Returns the live response content stream instead of a string. The caller must read and close
     * it, because the pooled connection stays held until the stream is consumed. Unlike the string
     * methods, this one also rejects a null Context.
     */
    public InputStream getStream(Context c, String url, String sid, int timeout) throws Exception {
        
        // If the context is null or the URL or SID is empty, throw an exception
        if ((c == null) || StringUtil.isEmpty(url) || StringUtil.isEmpty(sid)) {
            
            throw new IOException("url or sid is null");
        }
        
        // Otherwise, continue
        else {
            
            HttpClient httpclient = WebClientFactory.createHttpClient(c, timeout);
            HttpGet httpGet = WebClientFactory.createHttpGet(url, sid);
            
            HttpResponse res = httpclient.execute(httpGet);
            InputStream istr = res.getEntity().getContent();
            return istr;
        }
    }
    
    /**
     * POSTs with no body: createHttpPost(url, sid) only sets a JSON Content-Type and the
     * access-token header. Default timeouts apply.
     */
    public static String post(Context c, String url, String sid) throws Exception {
        
        // If the URL or SID parameter is empty throw an exception
        if (StringUtil.isEmpty(url) || StringUtil.isEmpty(sid)) {
            
            throw new IOException("url or sid is null");
        }
        
        // Otherwise, some parameters are present
        else {
            
            HttpClient httpclient = WebClientFactory.createHttpClient(c);
            HttpPost httppost = WebClientFactory.createHttpPost(url, sid);
            
            HttpResponse res = httpclient.execute(httppost);
            return EntityUtils.toString(res.getEntity(), "UTF-8");
        }
    }
    
    /**
     * A timeout of 0 selects the factory's default client, and any other value sets the read
     * timeout. For example, 60000 gives a 60-second read timeout with the default connect timeout.
     */
    public static String post(Context c, String url, String sid, int timeout) throws Exception {
        
        // If the URL or SID parameter is empty throw an exception
        if (StringUtil.isEmpty(url) || StringUtil.isEmpty(sid)) {
            
            throw new IOException("url or sid is null");
        }
        
        // Otherwise, some parameters are present
        else {
            
            HttpClient httpclient;
            
            if (timeout == 0) {
                
                httpclient = WebClientFactory.createHttpClient(c);
            }
            
            else {
                
                httpclient = WebClientFactory.createHttpClient(c, timeout);
            }
            
            HttpPost httppost = WebClientFactory.createHttpPost(url, sid);
            
            HttpResponse res = httpclient.execute(httppost);
            return EntityUtils.toString(res.getEntity(), "UTF-8");
        }
    }
    
    
    /**
     * Sends a form POST with the sid header and default timeouts by passing a timeout of 0 to the
     * five-argument overload.
     */
    public static String post(Context c, String url, String sid, ArrayList<NameValuePair> params) throws Exception {
    	
    	return post(c, url, sid, params, 0);
    	
    }
    
    /**
     * Posts params as a UTF-8 form body without any access-token header. The list must hold at
     * least one pair.
     */
    public static String post(Context c, String url, ArrayList<NameValuePair> params, int timeout) throws Exception {
    	
    	// If the URL is empty or the parameters array is NULL or empty throw an exception
        if (StringUtil.isEmpty(url) || (params == null) || (params.size() == 0)) {
            
            throw new IOException("url or params is null");
        }
        
        // Otherwise, some parameters are present
        else {
            
            HttpClient httpclient;
            
            if (timeout == 0) {
                
                httpclient = WebClientFactory.createHttpClient(c);
            }
            
            else {
                
                httpclient = WebClientFactory.createHttpClient(c, timeout);
            }
            
            HttpPost httppost = WebClientFactory.createHttpPost(url, params);
            
            HttpResponse res = httpclient.execute(httppost);
            return EntityUtils.toString(res.getEntity(), "UTF-8");
        }
    }
    
    
    /**
     * Requires a url and a non-empty params list. sid is not checked here and goes straight into
     * the header.
     */
    public static String post(Context c, String url, String sid, ArrayList<NameValuePair> params, int timeout) throws Exception {
        
        // If the URL is empty or the parameters array is NULL or empty throw an exception
        if (StringUtil.isEmpty(url) || (params == null) || (params.size() == 0)) {
            
            throw new IOException("url or params is null");
        }
        
        // Otherwise, some parameters are present
        else {
            
            HttpClient httpclient;
            
            if (timeout == 0) {
                
                httpclient = WebClientFactory.createHttpClient(c);
            }
            
            else {
                
                httpclient = WebClientFactory.createHttpClient(c, timeout);
            }
            
            // Passing true makes the factory set Content-Type to
            // application/x-www-form-urlencoded, which matches the encoded form body.
            HttpPost httppost = WebClientFactory.createHttpPost(url, sid, params, true);
            
            HttpResponse res = httpclient.execute(httppost);
            return EntityUtils.toString(res.getEntity(), "UTF-8");
        }
    }
    
    
    /**
     * Serialises the object with toString and sends the UTF-8 bytes as the body. For example,
     * {"a":1} is sent as the 7 bytes of that text.
     */
    public static String post(Context c, String url, String sid, JSONObject jObject, int timeout) throws Exception {
        
        // If the URL is empty or the JSON object is NULL throw an exception
        if (StringUtil.isEmpty(url) || (jObject == null)) {
            
            throw new IOException("url or params is null");
        }
        
        // Otherwise, some parameters are present
        else {
            
            HttpClient httpclient;
            
            if (timeout == 0) {
                
                httpclient = WebClientFactory.createHttpClient(c);
            }
            
            else {
                
                httpclient = WebClientFactory.createHttpClient(c, timeout);
            }
            
            // The factory already adds the sid token and a JSON Content-Type header to the
            // request, and the entity then carries its own content type as well.
            HttpPost httppost = WebClientFactory.createHttpPost(url, sid);
            
            // "UTF8" is a Java alias for UTF-8. An unsupported charset name would throw
            // UnsupportedEncodingException.
            ByteArrayEntity entry = new ByteArrayEntity(jObject.toString().getBytes("UTF8"));
            entry.setContentType(new BasicHeader("Content-Type", "application/json"));
            
            httppost.setEntity(entry);
            
            HttpResponse res = httpclient.execute(httppost);
            return EntityUtils.toString(res.getEntity(), "UTF-8");
        }
    }
    
    
    /**
     * Follows the same flow as the JSONObject overload, but the body is the array's text; for
     * example, [1,2] is sent as five bytes.
     */
    public static String post(Context c, String url, String sid, JSONArray jArray, int timeout) throws Exception {
        
        // If the URL is empty or the JSON array is NULL throw an exception
        if (StringUtil.isEmpty(url) || (jArray == null)) {
            
            throw new IOException("url or params is null");
        }
        
        // Otherwise, some parameters are present
        else {
            
            HttpClient httpclient;
            
            if (timeout == 0) {
                
                httpclient = WebClientFactory.createHttpClient(c);
            }
            
            else {
                
                httpclient = WebClientFactory.createHttpClient(c, timeout);
            }
            
            HttpPost httppost = WebClientFactory.createHttpPost(url, sid);
            
            ByteArrayEntity entry = new ByteArrayEntity(jArray.toString().getBytes("UTF8"));
            entry.setContentType(new BasicHeader("Content-Type", "application/json"));
            
            httppost.setEntity(entry);
            
            HttpResponse res = httpclient.execute(httppost);
            return EntityUtils.toString(res.getEntity(), "UTF-8");
        }
    }
}
