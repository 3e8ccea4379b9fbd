/*
 * Builds request URLs from a servlet path, query parameters and the optional credential string,
 * then POSTs them either on the caller's thread or on the ThreadPool when a callback is given. Two
 * lazily created shared clients differ only in socket timeout: 10 s for normal calls and 15
 * minutes for long polls. executeRequest turns every thrown error into an "<error msg=...>"
 * string, and the async path routes each answer to onError or onSuccess through
 * ZaldeDor.isErrorMessage.
 */
package com.zaldedor.library.client;

import android.util.Log;

import com.zaldedor.library.ZaldeDor;
import com.zaldedor.library.utils.ThreadPool;

import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

public class HttpHelper {
	/**
	 * Values for addAuthen; any value other than the two authen modes adds no credentials.
	 */
	public final static int NO_AUTHEN = 0;
	public final static int AUTHEN_REQUIRED = 1;
	public final static int AUTHEN_OPTIONAL = 2;
	/**
	 * Each client is built once under the class lock and shared by all threads through a
	 * thread-safe connection manager.
	 */
	private static DefaultHttpClient hc = null;
	private static DefaultHttpClient longPollHC = null;

	public static String buildUrl(String servletUrl, Map<String, String> params,
			int addAuthen) {
		StringBuilder res = new StringBuilder(servletUrl);
		String paramsString = buildParams(params);
		if (paramsString != null && paramsString.length() > 0)
			res.append("?").append(paramsString);
		switch (addAuthen) {
		case AUTHEN_REQUIRED:
			if (ZaldeDor.TK_AUTHEN == null) {
				Log.e("BuildUrl", "No Credentials provided");
				return null;
			}
			// Picks "&" when a "?" already appears after the first character, whether it came from
			// the params or from servletUrl itself.
			res.append(res.indexOf("?") > 0 ? "&" : "?").append(ZaldeDor.TK_AUTHEN);
			break;
		case AUTHEN_OPTIONAL:
			if (ZaldeDor.TK_AUTHEN != null)
				res.append(res.indexOf("?") > 0 ? "&" : "?").append(ZaldeDor.TK_AUTHEN);
			break;
		}
		return res.toString();
	}

	/**
	 * Returns null for a null map or on any exception, and "" for an empty map. Keys are not
	 * escaped and values go through ZaldeDor.escapeChars. The order follows the map's iteration.
	 */
	public static String buildParams(Map<String, String> params) {
		try {
			if (params == null)
				return null;
			StringBuilder res = new StringBuilder();
			for (String key : params.keySet()) {
				if (res.length() > 0)
					res.append("&");				
				res.append(key).append("=").append(ZaldeDor.escapeChars( params.get(key)));
			}
			return res.toString();
		} catch (Throwable t) {
			Log.e("buildParams", "Error", t);
		}
		return null;
	}

	public static String sendRequest(String servletUrl,
			Map<String, String> params, byte[] data, int addAuthen, 
			boolean longPoll, ZaldeDor.Callback cb) {
		return sendRequest(buildUrl(servletUrl, params, addAuthen), data, longPoll, cb);
	}
	
	public static String sendRequest(String servletUrl,
			Map<String, String> params, byte[] data, int addAuthen, ZaldeDor.Callback cb) {
		return sendRequest(buildUrl(servletUrl, params, addAuthen), data, false, cb);
	}

	/**
	 * Defaults to AUTHEN_REQUIRED and a normal, non-long-poll client.
	 */
	public static String sendRequest(String servletUrl,
			Map<String, String> params, byte[] data, ZaldeDor.Callback cb) {
		return sendRequest(buildUrl(servletUrl, params, AUTHEN_REQUIRED), data, false, cb);
	}

	/**
	 * Offline is only logged here; executeRequest checks again and returns its own message. With
	 * no callback the answer is returned directly; otherwise this returns null at once and the
	 * answer goes to the callback.
	 */
	private static String sendRequest(final String url, final byte[] data, final boolean longPoll, final ZaldeDor.Callback cb) {
		if (!ZaldeDor.isOnline()) {
			Log.e("ZaldeDor", "Can not send request when disconnected");
		}
		if (ZaldeDor.isDebug()) {
			Log.i("SendRequest", url + " with " + (data == null ? "no" : (data.length + " bytes of ")) + "data");
			System.out.println(url + " with " + (data == null ? "no" : (data.length + " bytes of ")) + "data");
		}
		if (cb == null) {
			if (longPoll) Log.e("SendRequest", "SHOULD NOT CREATE A SYNCHRONOUS LONG POLL REQUEST");
			return executeRequest(url, data, longPoll, cb);
		} else {
			ThreadPool.execute(new Runnable() {
	
				public void run() {
					String serverAnswer = null;
					try {
						// executeRequest already catches its own errors, so this catch sees only
						// failures outside it.
						serverAnswer = executeRequest(url, data, longPoll, cb);
					} catch (Throwable t) {
						Log.e("Async ExecuteRequest", "Exception", t);
						if (cb != null)
							cb.onError("<error msg=\"" + t.getLocalizedMessage() + "\">");
						return;
					}
					// An exception thrown by the callback itself is only logged and never reported
					// back through onError.
					try {
						if (ZaldeDor.isErrorMessage(serverAnswer))
							cb.onError(serverAnswer);
						else
							cb.onSuccess(serverAnswer);
					} catch (Throwable t) {
						Log.e("Async ExecuteRequest Callback", "Exception", t);
					}
				}
			});
			return null;
		}
	}

	// create synchronizes http client object
	public synchronized static HttpClient getHttpClient() {
		if (hc == null) {
			// Sets up the http part of the service.
			final HttpParams httpParams = new BasicHttpParams();
			HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(httpParams, "ISO-8859-1");
			HttpProtocolParams.setUseExpectContinue(httpParams, true);
			// Waits at most 1 s for a pooled connection, 5 s to connect and 10 s for data.
			ConnManagerParams.setTimeout(httpParams, 1000);
			HttpConnectionParams.setConnectionTimeout(httpParams, 5 * 1000);
			HttpConnectionParams.setSoTimeout(httpParams, 10 * 1000);

			// Register standard protocols.
			final SchemeRegistry schReg = new SchemeRegistry();
			schReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			schReg.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
			final ClientConnectionManager conMgr = new ThreadSafeClientConnManager(httpParams, schReg);
			hc = new DefaultHttpClient(conMgr, httpParams );
		}
		return hc;
	}
	
	// create synchronizes http client object
	public synchronized static HttpClient getLongPollHttpClient() {
		if (longPollHC == null) {
			// Sets up the http part of the service.
			final HttpParams httpParams = new BasicHttpParams();
			HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(httpParams, "ISO-8859-1");
			HttpProtocolParams.setUseExpectContinue(httpParams, true);
			ConnManagerParams.setTimeout(httpParams, 1000);
			HttpConnectionParams.setConnectionTimeout(httpParams, 5 * 1000);
			// A 15-minute socket timeout lets a long-poll request wait for the server's answer.
			HttpConnectionParams.setSoTimeout(httpParams, 15 * 60 * 1000);

			// Register standard protocols.
			final SchemeRegistry schReg = new SchemeRegistry();
			schReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			schReg.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
			final ClientConnectionManager conMgr = new ThreadSafeClientConnManager(httpParams, schReg);
			longPollHC = new DefaultHttpClient(conMgr, httpParams );
		}
		return longPollHC;
	}

	static String executeRequest(final String url, final byte[] data, final ZaldeDor.Callback cb) {
		return executeRequest(url, data, false, cb);
	}
	/**
	 * Returns the response body, the offline message, or error markup built from the exception's
	 * localized message.
	 */
	static String executeRequest(final String url, final byte[] data, final boolean longPolling, final ZaldeDor.Callback cb) {
		String result;
		try {
			if (!ZaldeDor.isOnline()) {
				Log.e("ZaldeDor", "Can not send request when disconnected");
				result = "Can not send request when disconnected";
			} else {

				final HttpPost hp = new HttpPost(url);
				if (data != null)
					hp.setEntity(new ByteArrayEntity(data));
				
				// The callback gets the prepared POST before it is sent.
				if (cb != null) cb.postingRequest(hp);
				
				HttpResponse response;
				 if (longPolling) {
                     response = getLongPollHttpClient().execute(hp);
	             } else{
	            	  response = getHttpClient().execute(hp);
	             }
				
				HttpEntity resEntity = response.getEntity();
				// The status code is not checked, so any response body is returned as it stands.
				result = EntityUtils.toString(resEntity);
				
				if (ZaldeDor.isDebug()) Log.i("ZALDEDOR", "ServerAnswer: " + result);
			}
		} catch (Throwable t) {
			Log.e("SendRequest", "Error", t);
			result = "<error msg=\"" + t.getLocalizedMessage() + "\">";
		}
		return result;
	}
}
