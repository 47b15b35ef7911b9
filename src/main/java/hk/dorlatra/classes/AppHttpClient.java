/*
 * A shared HTTP client that posts forms to the web service. getThreadSafeClient lazily builds one
 * instance on a ThreadSafeClientConnManager. doPost posts to the wsUrl property plus the action,
 * adds teacherId and lang, and returns the response body as one string. It returns "" when
 * offline, so callers see an empty reply.
 */
package hk.dorlatra.classes;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpParams;

public class AppHttpClient extends DefaultHttpClient {
	protected Config cfg;
	private Properties properties;
	private static AppHttpClient httpClient;

	/**
	 * Leaves cfg and properties null; getThreadSafeClient uses such an instance only to borrow
	 * default params and the scheme registry before replacing it.
	 */
	public AppHttpClient() {
		
	}
	public AppHttpClient(ThreadSafeClientConnManager tsc, HttpParams params) {
		super(tsc,params);  
		this.cfg = Config.getConfig();
		this.properties = cfg.getProperties(); 
	}

	// SINGLETON
	public static AppHttpClient getThreadSafeClient() {  
		if (httpClient == null){
			httpClient = new AppHttpClient();
		   ClientConnectionManager mgr = httpClient.getConnectionManager();
		   HttpParams params = httpClient.getParams();
		   httpClient = new AppHttpClient(new ThreadSafeClientConnManager(params, mgr.getSchemeRegistry()), params);
		}
		return httpClient;
	}
	
	public String doPost(String action, List<NameValuePair> nvps) {
		String ret = "";
		if (!cfg.isNetworkAvailable()) {  
			Log.i(toString(), "doPost check network ");
		} else {
	        String wsUrl = properties.getProperty("wsUrl") + action;

			HttpPost httpPost = new HttpPost(wsUrl);
			try {
			    Log.i(toString(), action + " start calling: " + wsUrl);  
			    // Appends to the caller's list, so passing the same list to a second call sends
			    // teacherId and lang twice.
			    nvps.add(new BasicNameValuePair("teacherId", cfg.getUserMgr().getUserId())); 
			    // Sends the language's display name, such as "English", not an ISO code.
			    nvps.add(new BasicNameValuePair("lang", Locale.getDefault().getDisplayLanguage())); 

			    Log.i(toString(), "param " + nvps.toString()); 
			    httpPost.setEntity(new UrlEncodedFormEntity(nvps,"UTF-8"));   	        
		        HttpResponse response = execute(httpPost);
				HttpEntity entity = response.getEntity();
				
				BufferedReader in = new BufferedReader(new InputStreamReader(entity.getContent()));

		        String line; 	  
		        // readLine drops line breaks, so a multi-line reply comes back joined with no
		        // separators.
		        while((line = in.readLine()) != null){  
		            ret += line;
		        }
		        in.close();
				
				Log.i(toString(), action + " response: " + ret);
			} catch (Exception e) {
				e.printStackTrace();
				Log.i(toString(), e.getMessage() + "  Exception found");								
			}
    	}
		return ret;
	}
}
