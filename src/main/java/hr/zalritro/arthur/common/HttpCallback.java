/*
 * Carries out HTTP requests for native code through a lifecycle of numbered states. open builds an
 * HttpURLConnection, optionally through a proxy and with Basic credentials, and setRequestHeader
 * adds headers. send runs the request on a new thread through HttpRequestTask, and doSendRequest
 * writes the body and reads the response. Progress goes back through Natives.dispatchState keyed
 * by the native handle _self: HEADERS_RECEIVED, then LOADING for each chunk of body bytes, then
 * DONE with the status, or DONE with 0 on failure. Headers and status text stay in fields for
 * later queries. open waits for an earlier send thread, since the connection fields are shared
 * across requests.
 */
package hr.zalritro.arthur.common;

import android.os.SystemClock;
import android.util.Log;

import hr.zalritro.arthur.common.encoding.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class HttpCallback
{
    /**
     * Each request moves through these states in order, and they reach native code as the state
     * argument of dispatchState.
     */
    public static final short
    HTTP_STATE_UNSENT = 0, /* open() has not been called yet */
    HTTP_STATE_OPENED = 1, /* send() has not been called yet */
    HTTP_STATE_HEADERS_RECEIVED = 2, /* headers received by the application */
    HTTP_STATE_LOADING = 3, /* response body is being received */
    HTTP_STATE_DONE = 4; /* final state */

    /**
     * Native handle for this request; 0 suppresses onStateChanged dispatches and makes send do
     * nothing.
     */
    private long _self = 0;
    private HttpURLConnection _connection;

    private Map<String, List<String>> _headers;
    private String _statusText;

    /**
     * When true, doSendRequest switches to mobile data around the response and restores Wi-Fi
     * afterwards.
     */
    private boolean _force_data = false;

    /**
     * Thread of the current send, joined by waitForThread before the next open.
     */
    Thread _sendThread;
    
	// Regarding the two instance variables below, a proxy is used if
	// _proxy_address is set. If it was never set (.setProxy was never called),
	// this means that global device settings (or lack of them) will be used.
	private String _proxy_address;
	private int _proxy_port;
    
    HttpCallback(long self)
    {
        _self = self;
    }

    public static
    Object create(long self)
    {
        return new HttpCallback(self);
    }

    private
    void onStateChanged(short state, int info)
    {
        if(_self != 0)
            Natives.dispatchState(_self, state, null, info);
    }

    private
    void disconnected()
    {
		// Reports DONE with info 0, so native code sees a failure or abort as completion with no
		// status. It then clears the stored response data.
		onStateChanged(HTTP_STATE_DONE, 0);
        _headers = null;
        _statusText = "";
    }

	ConnectivityHelper _mobile_conn;
	private synchronized
	ConnectivityHelper getMobileConnection()
	{
		// Created lazily under the object lock, so concurrent callers share one helper.
		if(_mobile_conn == null)
			_mobile_conn = new ConnectivityHelper();
		return _mobile_conn;
	}
	
	final
    void doSendRequest(HttpURLConnection connection, String request)
    {
        connection.setDoInput(true);
        
        // A body is written only when the request text is non-empty; getBytes uses the platform
        // default charset.
        if (request != null && request.length() > 0)
        {
            connection.setDoOutput(true);
            try (OutputStream os = connection.getOutputStream()) {
                os.write(request.getBytes());
            } catch (IOException e) {
                e.printStackTrace();
                // The request was not sent: the failure path sends DONE with status 0.
                disconnected();
                return;
            }
        }

        if(_force_data)
        {
        	Logger.logDebug("Forcing mobile connection" );
        	// If the switch fails, Wi-Fi is restored at once, and the request still proceeds over
        	// whatever connection is active.
        	if(!ConnectivityHelper.switchToMobile(getMobileConnection()))
        	{
				Logger.logError("failed to force data connection");
				ConnectivityHelper.restoreWifi(getMobileConnection());
        	}
        }
        processResponse(connection);
        // Wi-Fi comes back only after processResponse has read the whole body, so the switch lasts
        // through the response.
        if(_force_data)
        {
	        if(!ConnectivityHelper.restoreWifi(getMobileConnection()))
	        	Logger.logError("failed to switch to wifi connection");
        }
    }
    
	private
    void processResponse(HttpURLConnection connection)
    {
		try
	    {
	    	// Cleared first so that header queries during a failing request return nothing rather
	    	// than the previous response's headers.
	    	_headers = null;
	    	int status = connection.getResponseCode();
	    	_statusText = connection.getResponseMessage();
	        
	    	InputStream reader;
	    	// getInputStream throws for error statuses such as 404. The error stream then supplies
	    	// the body, and it may be null.
	    	try {
	    		reader = connection.getInputStream();
	    	} catch (IOException e) { /* exceptions thrown on error */
	    		Logger.logError(this, "cannot getInputStream " + e.getMessage());
	    		reader = connection.getErrorStream();
	    	}
	
	        _headers = connection.getHeaderFields();
	        Natives.dispatchState(_self, HTTP_STATE_HEADERS_RECEIVED, null, 0);
	
	
	        if(reader != null)
	        {
	            // The body arrives in chunks of up to 4096 bytes. Each LOADING dispatch passes the
	            // same buffer with the count of valid bytes, and the next read overwrites it.
	            byte[] buffer = new byte[4096];
	                       
	            int len;
	
	            try {
	                // The loop stops on -1 at end of stream, and a read of 0 also ends it.
	                while ((len = reader.read(buffer)) > 0 ) {
	                    Natives.dispatchState(_self, HTTP_STATE_LOADING, buffer, len);
	                }            
	            } finally {
	                reader.close();
	            }
	        }
	
	        // DONE carries the HTTP status, for example 200, in the info argument.
	        Natives.dispatchState(_self, HTTP_STATE_DONE, null, status);
	    }
	    catch (IOException e) {
	        Logger.logError(this, "onResponse" + e.getMessage());
	        disconnected();
	    }
    }

    public
    boolean open(String method, String url, boolean async, String username, String password)
    {
    	// A synchronous request is only logged as an error. The request is still opened, and send
    	// stays asynchronous.
    	if(!async)
    		Logger.logError("Networking in main thread is not allowed in android");
    	
    	// Waits for a previous send to end before its fields are reset and _connection is
    	// replaced.
    	waitForThread();
    	
        _statusText = "";
        _headers = null;
        
        try {

        	URL u = new URL(url);
				
			// use a proxy if one was set, or default to global (system) proxy settings
			if (_proxy_address != null && _proxy_address.length() != 0)
			{
				Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(_proxy_address,_proxy_port));
				_connection = (HttpURLConnection) u.openConnection(proxy);
			}
			else
				_connection = (HttpURLConnection) u.openConnection();				
			// The connection is kept only once the request method and credentials below are set;
			// any failure in this block goes to the catch.
			TrustAllSsl.trustAllHosts(_connection);
										
			_connection.setRequestMethod(method);
												
			// Credentials are sent as Base64 of user:password, and only when a username is given.
			if (username != null && username.length() > 0)
			{
				String credentials = username + ":" + password;
				String authorisation = "Basic " + Base64.encode(credentials.getBytes());
				_connection.setRequestProperty("Authorization", authorisation);
			}
						
			
            onStateChanged(HTTP_STATE_OPENED, 0);
            return true;
        } catch (Exception e) {
            Logger.logError(this, e.getMessage());

            if (_connection != null)
            {
            	_connection.disconnect();
            	_connection = null;
            }
            
            onStateChanged(HTTP_STATE_UNSENT, 0);
            return false;
        }
    }

	public
    void setProxy(String host, int port)
    {
		// Takes effect on the next open; a null or empty host turns the explicit proxy off.
		_proxy_address = host;
		_proxy_port = port;
    }

    public
    void send(String form_data)
    {
        // Does nothing without an opened connection or a native handle, and then no state is
        // reported.
        if (_connection != null && _self != 0)
        {
			_sendThread = new Thread(new HttpRequestTask(this, _connection, form_data));
			_sendThread.start();
        }
    }
    
    
    private
    void waitForThread()
    {
    	Thread t = _sendThread;
    	// Disconnecting first can make a blocked read in the send thread fail, so the join need
    	// not wait on the network. The join gives up after 10 seconds, and the thread reference is
    	// dropped either way.
    	if (t != null && t.isAlive())
		{
			try {
				if(_connection != null) 
					_connection.disconnect();
				
				Log.e("zalritro HTTP", "kill start: " + SystemClock.currentThreadTimeMillis());
				
				t.join(10000);
				
				Log.e("zalritro HTTP", "kill end:   " + SystemClock.currentThreadTimeMillis());
				
			}catch (InterruptedException e) {
				Logger.logError(this, "HTTP thread wait()", e);
			}
			_sendThread = null;
		}    	
    }
    

	public
    int getStatus()
    {
        return 0;
    }

    public
    String getAllResponseHeaders()
    {
        // Builds one "Name: value" line per header, each ending in CRLF. Several values are joined
        // with ';', so values a=1 and b=2 under Set-Cookie give "Set-Cookie: a=1;b=2". Returns
        // null when no response headers are stored.
        if(_headers != null)
        {
            StringBuilder result = new StringBuilder();
            Iterator<String> it = _headers.keySet().iterator();
            while(it.hasNext()) {
                String key = it.next();
                // The platform lists the status line under a null key; it is no header.
                if (key == null)
                    continue;

                result.append(key).append(": ");

                List<String> values = _headers.get(key);
                if(values.size() == 1)
                    result.append(values.get(0));
                else
                {
                    for(String value : values)
                        result.append(value).append(";");
                    // Drops the trailing ';' left by the loop.
                    result.delete(result.length() - 1, result.length());
                }

                result.append("\r\n");
            }
            return result.toString();
        }
        return null;
    }

    public
    String getResponseHeader(String header)
    {
        // Looks up the exact key in the stored map. A missing header gives an empty string rather
        // than null, and several values are joined with ';'.
        if(_headers != null && _headers.containsKey(header))
        {
            List<String> values = _headers.get(header);
            if(values.size() == 1)
                return values.get(0);
            else
            {
                StringBuilder result = new StringBuilder();
                for(String value : values)
                    result.append(value).append(';');
                result.delete(result.length() - 1, result.length());
                return result.toString();
            }
        }
        return "";
    }

    public
    String getStatusText()
    {
        return _statusText;
    }

    public
    void abort()
    {
        // Disconnecting cuts off an in-flight send, and native code then gets DONE with 0 from
        // disconnected.
        if(_connection != null)
        	_connection.disconnect();

        disconnected();
    }

    public
    boolean setRequestHeader(String header)
    {
    	if (_connection == null)
    		return false;
        // split only at the first colon so values containing colons stay whole
        String[] kv = header.split(":", 2);
        // Whitespace around the value is trimmed; the name is used as given.
        _connection.setRequestProperty(kv[0], kv[1].trim());
        return true;
    }

    public
    void forceData(boolean force)
    {
    	// doSendRequest reads this flag, so it must be set before send.
    	_force_data = force;
    }
}
