/*
 * Blocking call that posts a JSON body with the long URL to the URL shortener service. On HTTP 200
 * it reads the "id" field, checks it is a valid URL, stores it on the trip and saves the trip
 * through TripManager. The return value is null on success, and an error text otherwise: an
 * exception message, or the reason phrase with the status code. Once the request has been
 * executed, every path shuts down the client's connection manager before returning.
 */
package com.teldafen.utils.api;

import android.util.Log;
import android.webkit.URLUtil;

import com.teldafen.models.trip.Trip;
import com.teldafen.models.trip.TripManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleUrlShortenerAPI {

	private static final String GOOGLE_URL = "https://www.googleapis.com/urlshortener/v1/url";
	private static final String KEY = "YOUR_API_KEY";
	
	/**
	 * Always false, so the request URL never carries the key query parameter.
	 */
	private static boolean useApiKey() {
		return false;
	}
	/**
	 * Runs synchronous network I/O on the calling thread; trip is only touched after a valid short
	 * URL comes back.
	 */
	public static String shortenURL(String url, Trip trip) {

		HttpParams httpParameters = new BasicHttpParams();
		// Connect timeout 5 s; socket read timeout 10 s below.
		int timeoutConnection = 5000;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		// Set the default socket timeout (SO_TIMEOUT)
		// in milliseconds which is the timeout for waiting for data.
		int timeoutSocket = 10000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		HttpClient hc = new DefaultHttpClient(httpParameters);

		HttpPost request = new HttpPost (
				new StringBuilder(GOOGLE_URL) 
					.append(useApiKey() ? "?key=" + KEY : "") 
					.toString());
		request.setHeader("Content-type", "application/json");
		request.setHeader("Accept","application/json");
	
		JSONObject obj = new JSONObject();
		try {
			obj.put("longUrl", url);
		} catch (JSONException e) {
			e.printStackTrace();
			return e.getMessage();
		}
		try {
			request.setEntity( new StringEntity( obj.toString(), "UTF-8" ) );
		} catch (java.nio.charset.UnsupportedCharsetException e) {
			e.printStackTrace();
			return e.getMessage();
		}
		HttpResponse response = null;
		try {
			response = hc.execute(request);
		} catch (ClientProtocolException e1) {
			e1.printStackTrace();
			hc.getConnectionManager().shutdown();
			return e1.getMessage();
		} catch (IOException e1) {
			e1.printStackTrace();
			hc.getConnectionManager().shutdown();
			return e1.getMessage();
		}
		
		// Any other status returns "reasonPhrase (code)", for example a 403 with phrase
		// "Forbidden" gives "Forbidden (403)".
		if(response.getStatusLine().getStatusCode() == 200){
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try {
				response.getEntity().writeTo(out);
				out.close();
				JSONObject json;
				try {
					json = new JSONObject(out.toString());
					String shortUrl = json.getString("id");
					
					// An invalid id returns null, the same value as success, with the trip left
					// unchanged.
					if (!URLUtil.isValidUrl(shortUrl)) {
						hc.getConnectionManager().shutdown();
						return null;
					}
					
					trip.setShortUrl(shortUrl);
					TripManager.saveTrip(trip);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

			hc.getConnectionManager().shutdown();
			return null;
		} else { 
			String reason = response.getStatusLine().getReasonPhrase() 
					+ " (" + response.getStatusLine().getStatusCode() + ")";
			Log.e("TRIP", "Could not get short URL : " + reason);
			hc.getConnectionManager().shutdown();
			return reason;
		}
		
	}
}
