/*
 * Builds the HttpClient and request objects that WebClient uses. The request builders wrap a URL
 * in an HttpGet or HttpPost. Depending on the overload, they also add the sid under a custom
 * access-token header, a UTF-8 form body and a Content-Type. The client builders all lead to one
 * three-argument method, which sets HTTP/1.1, UTF-8, the connect and read timeouts and a pooled
 * connection manager for http and https. A URL that is not a valid URI makes the request
 * constructors throw IllegalArgumentException.
 */
package com.zaldania.mobile.util;

import android.content.Context;

import ch.boye.httpclientandroidlib.HttpVersion;
import ch.boye.httpclientandroidlib.NameValuePair;
import ch.boye.httpclientandroidlib.client.HttpClient;
import ch.boye.httpclientandroidlib.client.entity.UrlEncodedFormEntity;
import ch.boye.httpclientandroidlib.client.methods.HttpGet;
import ch.boye.httpclientandroidlib.client.methods.HttpPost;
import ch.boye.httpclientandroidlib.conn.scheme.PlainSocketFactory;
import ch.boye.httpclientandroidlib.conn.scheme.Scheme;
import ch.boye.httpclientandroidlib.conn.scheme.SchemeRegistry;
import ch.boye.httpclientandroidlib.conn.ssl.SSLSocketFactory;
import ch.boye.httpclientandroidlib.impl.client.DefaultHttpClient;
import ch.boye.httpclientandroidlib.impl.conn.PoolingClientConnectionManager;
import ch.boye.httpclientandroidlib.params.BasicHttpParams;
import ch.boye.httpclientandroidlib.params.HttpConnectionParams;
import ch.boye.httpclientandroidlib.params.HttpParams;
import ch.boye.httpclientandroidlib.params.HttpProtocolParams;

import com.zaldania.mobile.common.Constants;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/*
 * This utility class simplifies HTTP Client instantiation.
 */
public class WebClientFactory {
    
    
    static String CNAME = WebClientFactory.class.getSimpleName();
    
    
    /**
     * Instantiates an HTTP Get session.
     * 
     * @param url the URL to GET
     * @return an HTTP Get object for use in Apache HTTP
     * @throws IllegalArgumentException if the url string is not a valid URI
     */
    public static HttpGet createHttpGet(String url)
            throws IllegalArgumentException {
        
        HttpGet get = new HttpGet(url);
        
        return get;
    }
    
    /**
     * Same as createHttpGet(url), plus the access-token header carrying sid.
     */
    public static HttpGet createHttpGet(String url, String sid)
            throws IllegalArgumentException {
        
        HttpGet get = new HttpGet(url);
                get.addHeader("x-zerodesktop-zaldania-access-token", sid);
        
        return get;
    }
    
    
    /**
     * Builds a POST with no body, a JSON Content-Type and the access token. Callers that need a
     * body set the entity afterwards, as the JSON posts in WebClient do.
     */
    public static HttpPost createHttpPost(String url, String sid) throws IllegalArgumentException {
        
        HttpPost post = new HttpPost(url);
                post.setHeader("Content-Type", "application/json");
                post.addHeader("x-zerodesktop-zaldania-access-token", sid);
        
        return post;
    }
    
    /**
     * Encodes params as a UTF-8 form body and adds no token header.
     */
    public static HttpPost createHttpPost(String url, ArrayList<NameValuePair> params) throws IllegalArgumentException, UnsupportedEncodingException {
        
        HttpPost post = new HttpPost(url);
                 post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
        
        return post;
    }
    
    public static HttpPost createHttpPost(String url, String sid, ArrayList<NameValuePair> params) throws IllegalArgumentException, UnsupportedEncodingException {
        
        HttpPost post = new HttpPost(url);
                post.addHeader("x-zerodesktop-zaldania-access-token", sid);
                post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		        post.setHeader("Content-Type", "application/json");
                
        return post;
    }
    
    
    /**
     * The flag only chooses the Content-Type header: true gives application/x-www-form-urlencoded
     * and false gives application/json. The body is form-encoded either way.
     */
    public static HttpPost createHttpPost(String url, String sid, ArrayList<NameValuePair> params, boolean urlEncoded) throws IllegalArgumentException, UnsupportedEncodingException {
        
        HttpPost post = new HttpPost(url);
                post.addHeader("x-zerodesktop-zaldania-access-token", sid);
                post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
                
                if (urlEncoded) {
                    
        		     post.setHeader("Content-Type", "application/x-www-form-urlencoded");
                }
                
                else {
                    
                     post.setHeader("Content-Type", "application/json");
                }
                
        return post;
    }
    
    
    /**
     * Instantiates an HTTP Client session
     * @return an HTTP Client for use in Apache HTTP
     * @throws Exception if the client cannot be created
     */
    public static HttpClient createHttpClient(Context c) throws Exception {
        
        // 30000 ms connect timeout and 300000 ms read timeout.
        return createHttpClient(c, Constants.CONNECTION_TIMEOUT, Constants.SOCKET_TIMEOUT);
    }
    
    /**
     * Keeps the default connect timeout and overrides only the read timeout.
     */
    public static HttpClient createHttpClient(Context c, int readTimeout) throws Exception {
        
        return createHttpClient(c, Constants.CONNECTION_TIMEOUT, readTimeout);
    }
    
    /**
     * Each call creates a separate pooled client whose pool allows 200 connections in total and 20
     * per route. Both timeouts are in milliseconds.
     */
    public static HttpClient createHttpClient(Context c, int connTimeout, int readTimeout) throws Exception {
        
        HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, "UTF-8");
        HttpConnectionParams.setConnectionTimeout(params, connTimeout);
        HttpConnectionParams.setSoTimeout(params, readTimeout);
        HttpConnectionParams.setSocketBufferSize(params, 16384);
        // With Expect: 100-continue, a POST that has a body waits for the server's interim reply
        // before sending the body.
        HttpProtocolParams.setUseExpectContinue(params, true);
        
        
        // Maps http to port 80 with plain sockets and https to port 443 with the library's default
        // SSL socket factory. No other scheme is registered.
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http",  80, PlainSocketFactory.getSocketFactory()));
        schemeRegistry.register(new Scheme("https", 443, SSLSocketFactory .getSocketFactory()));

        PoolingClientConnectionManager cm = new PoolingClientConnectionManager(schemeRegistry);
        cm.setMaxTotal(200);
        cm.setDefaultMaxPerRoute(20);
        HttpClient httpClient = new DefaultHttpClient(cm, params);
        
        return httpClient;
    }
    
}
