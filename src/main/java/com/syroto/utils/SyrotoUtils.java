/*
 * Collects device and app helpers behind one lazily created shared instance. It reads a network
 * interface's hardware address, builds service URLs from fixed host, port and path pieces, fetches
 * a URL's body as text over HTTP, reads an installed package's version and checks connectivity.
 * GetURL calls getMacAddress for the AUTH case, and getJSONData can fetch any URL GetURL builds.
 * getMacAddress rewrites the two address fields on each call, so later callers share the last
 * result. The reading methods catch their exceptions, log them and return a fallback such as "",
 * -1 or false instead of throwing.
 */
package com.syroto.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class SyrotoUtils {

	/**
	 * Set by the first getInstance call and reused after that.
	 */
	private static SyrotoUtils utilsInstance = null;
	
	public final static String APPNAME = "Syroto_Brolife_ChangYongHaoMa.apk";
	public final static String  PACKAGENAME = "com.syroto.changyonghaoma";
	
	public static final String STB_TAG_FLAG = "xiaomi";
	public static final int APP_SERVER_ID = 6;
	public static final Boolean IS_DEMO_MODEL = false;
	/**
	 * Chooses the interface getMacAddress reads: false looks for names containing "eth0", true for
	 * "wlan0".
	 */
	public static final Boolean IS_WIFI_MAC = false;
	
	final String URL_PREFIX = "http://";
	/**
	 * The only non-final address piece. The APP, APP_BACK_URL, PROXY_IP_PORT and PT_IP_PORT URLs
	 * all read it, so changing it redirects all four.
	 */
	public String URL_APP_IP ="203.0.113.10";
	final String URL_PROXY_PORT = "9080";
	final String URL_PTIP_PORT = "20080";
	final String URL_APP_SUFFIX = "/app/xm/syroto/brolife/commonly_used_number/index.htm"; 
	final String URL_PAGEBACK_SUFFIX = "/app/xm/syroto/brolife/index.htm"; 
	
	final String URL_AUTH_IP = "203.0.113.10";
	final String URL_AUTH_PORT = "12080";
	final String URL_AUTH_SUFFIX = "/ott-auth/user/authoriry?stbid=";
	
	final String URL_UPDATE_IP = "203.0.113.10";
	final String URL_UPDATE_SUFFIX = "/update/Syroto_Brolife_ChangYongHaoMa/";
	final String APPVERSION = "version.json";
	
	public static final Boolean IS_NEED_CHECKUSER = true;
	
	/**
	 * Format codes for getMacAddress: MAC_TYPE_INTEGER returns the decimal form, and any other
	 * value returns the colon-separated text.
	 */
	public final int MAC_TYPE_STRING = 0;
	public final int MAC_TYPE_INTEGER = 1;
	
	public final int APP = 1;
	public final int AUTH = 2;
	public final int UPDATE_VERSION = 3;
	public final int UPDATE_APPNAME = 4;
	public final int APP_BACK_URL = 5;
	public final int PROXY_IP_PORT = 6;
	public final int PT_IP_PORT = 7;

	/**
	 * Cache of the last getMacAddress result. The string stays "" until a read finds a matching
	 * interface.
	 */
	private String myMacAddress="";
	private long myMacAddress_int = 0;
	public String deviceAgent = "";
	
	Config syrotoConfig = null;
	
	
    private SyrotoUtils()
    {
    	// Lower-cased once, when the instance is constructed.
    	this.deviceAgent = Build.MODEL.toLowerCase();
    	
    }
    
	public static SyrotoUtils getInstance()
	{
        if (utilsInstance == null)
        {
        	utilsInstance = new SyrotoUtils();
        }
        return utilsInstance;
	}
	
    public String getMacAddress(Context ctx,int macType){ 

        try {
        	// Demo mode returns the fixed string for both formats and leaves the cached fields
        	// untouched.
        	if(IS_DEMO_MODEL)
        		return "123456";
        	 
        	
        	myMacAddress = getLineMacAddress(IS_WIFI_MAC ? "wlan0" : "eth0");
        	
			String[] macAddArr;
			// With no colon, including the "" returned when no interface matched, the octet array
			// is empty.
			if(myMacAddress.indexOf(":")>-1)
				macAddArr = myMacAddress.split(":");
			else macAddArr = new String[] {};
			
			// Concatenate the decimal value of each hex octet
			String tempResult = "";
	        for(int i=0;i<macAddArr.length;i++)
	        {
	        	// For "00:1a:2b" the pieces are "0", "26" and "43", giving "02643", which parses
	        	// to 2643; the leading zero is lost. Six octets give at most 18 digits, which fits
	        	// in a long.
	        	tempResult += Integer.parseInt(macAddArr[i],16);
	        }
	        // An empty octet list gives "", which Long.parseLong rejects; the catch then leaves
	        // myMacAddress_int at its previous value, 0 on the first call.
	        myMacAddress_int = Long.parseLong(tempResult);
		} 
        catch (NumberFormatException e) {
			Log.e("getMacAddress error:", e.getMessage());
        }
        catch (Exception e) {
			Log.e("getMacAddress error:", e.getMessage());
		}
        
        // The integer format returns the cached number even when this call's parse failed.
        if(macType == this.MAC_TYPE_INTEGER)
        	 return "" + this.myMacAddress_int;
        else return myMacAddress;
    } 

    /**
     * Returns the first interface whose lower-cased name contains lineName and that has a hardware
     * address. Its bytes are formatted as two-digit lower-case hex and joined by colons. Returns
     * "" when nothing matches or enumeration throws.
     */
    private String getLineMacAddress(String lineName) {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.getName().toLowerCase().contains(lineName)) {
                	byte[] bytes = networkInterface.getHardwareAddress();
                	if(bytes != null)
                	{
                		StringBuilder buf = new StringBuilder();
                        for (int idx=0; idx<bytes.length; idx++) {
                            if (idx > 0) { buf.append(':');};
                            buf.append(String.format("%1$02x", bytes[idx]));
                        }
                        return buf.toString();
                	}
                }
            }
        } 
        catch (SocketException e) {
        }
        return "";
    }
    
	/**
	 * Uses a 3 s connect timeout and a 5 s read timeout. Each line of the body is returned
	 * followed by "\n". On an exception the result is whatever was read so far, possibly "".
	 */
	public String getJSONData(String strURL)
    {
		 StringBuilder newVerJSON = new StringBuilder();
		HttpClient client = new DefaultHttpClient();
    	try {
			HttpParams httpParams = client.getParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
			HttpConnectionParams.setSoTimeout(httpParams, 5000);

			HttpGet httpget = new HttpGet(strURL);
			HttpResponse response = client.execute(httpget); 
			HttpEntity entity = response.getEntity();   
			if(entity != null){
				// Decodes the body as UTF-8 whatever charset the response declares, through an 8
				// KB buffer.
				BufferedReader reader = new BufferedReader(new InputStreamReader(entity.getContent(), "UTF-8"), 8 * 1024);
				String line = null;
				while ((line = reader.readLine()) != null)   {  
					newVerJSON.append(line + "\n");   
				}   
				reader.close();
			}
    	}
    	catch(Exception ex)
		{
			Log.e("SyrotoUtils.getJSONStr", ex.getMessage());
		}
    	finally
		{
			// Closes the connection, also when reading stopped early and the reader stayed open.
			client.getConnectionManager().shutdown();
		}
    	return newVerJSON.toString();
    }
    
    public String GetURL(int urlType,Context ctx)
    {
            StringBuffer realURL = new StringBuffer(URL_PREFIX);
            switch(urlType)
            {
                case APP:
                	realURL.append(URL_APP_IP).append(URL_APP_SUFFIX);
                	break;
                case APP_BACK_URL:
                	realURL.append(URL_APP_IP).append(URL_PAGEBACK_SUFFIX);
                	break;
                case AUTH:
                	// Calls getMacAddress, so this case reads the interface and refreshes the
                	// cached fields. It appends the colon form, which is "" when no interface
                	// matched.
                	realURL.append(URL_AUTH_IP).append(":").append(URL_AUTH_PORT).append(URL_AUTH_SUFFIX).append(getMacAddress(ctx, this.MAC_TYPE_STRING));
                	break;
                case UPDATE_VERSION:
                	realURL.append(URL_UPDATE_IP).append(URL_UPDATE_SUFFIX).append(this.APPVERSION);
                	break;
                case UPDATE_APPNAME:
                	realURL.append(URL_UPDATE_IP).append(URL_UPDATE_SUFFIX).append(APPNAME);
                	break;
                case PROXY_IP_PORT:
                	realURL.append(URL_APP_IP).append(":").append(URL_PROXY_PORT);
                	break;
                case PT_IP_PORT:
                	realURL.append(URL_APP_IP).append(":").append(URL_PTIP_PORT);
                	break;    
            }
            return realURL.toString();
    }
    
    
    /**
     * Queries PACKAGENAME rather than the context's own package. Returns -1 when that package is
     * not installed or the lookup fails.
     */
    public int getVerCode(Context context) {
		int verCode = -1;
		try {
			verCode = context.getPackageManager().getPackageInfo(
					SyrotoUtils.PACKAGENAME, 0).versionCode;
		} catch (Exception e) {
			Log.e("SyrotoUtils.getVerCode", e.getMessage());
		}
		return verCode;
	}
    
    /**
     * Returns "" when the lookup fails.
     */
    public String getVerName(Context context)
    {
    	String verName ="";
		try {
			verName = context.getPackageManager().getPackageInfo(
					SyrotoUtils.PACKAGENAME, 0).versionName;
		} catch (Exception e) {
			Log.e("SyrotoUtils.getVerName", e.getMessage());
		}
		return verName;
    }
    
    
    /**
     * Returns true only when an active network exists, reports itself connected and is in state
     * CONNECTED. A missing service or any exception gives false.
     */
    public boolean isNetworkAvailable(Context context)
    {
    	try{
	    	ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	        if (cm != null) {
		        NetworkInfo mNetWorkInfo = cm.getActiveNetworkInfo();
		        if (mNetWorkInfo != null && mNetWorkInfo.isConnected() && mNetWorkInfo.getState() == NetworkInfo.State.CONNECTED) {  
		            return true;  
		        }
	        }
    	}
    	catch (Exception e) {
			Log.v("SyrotoUtils.isNetworkAvailable", e.getMessage());
		}
    	return false;
    }
    
}
