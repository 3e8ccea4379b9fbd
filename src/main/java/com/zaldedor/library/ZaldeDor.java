/*
 * Static client facade for a remote data service. Each public method builds request parameters,
 * and for some calls a UTF-8 XML body, then passes them to HttpHelper.sendRequest with an endpoint
 * taken from TKUrls. Configuration lives in static fields: servers, customer, app, user, API
 * version and a credential string. setupFor, the setters and useUserLevelCredentials fill these
 * before requests are made, and server changes are broadcast to registered Listeners. Most read
 * methods work in two modes: with a null Callback they parse the returned answer into a data
 * object, and with a Callback they wrap it so the parsed object reaches onSuccess while the method
 * returns null. Static helpers convert between Dates and abscissas in seconds, detect and extract
 * error text, and escape strings for URLs and XML.
 */
package com.zaldedor.library;

import android.util.Log;

import com.zaldedor.library.client.HttpHelper;
import com.zaldedor.library.client.TKUrls;
import com.zaldedor.library.data.TKAccountStatus;
import com.zaldedor.library.data.TKBillingPlanInstance;
import com.zaldedor.library.data.TKChannelCreaterData;
import com.zaldedor.library.data.TKCurrentCycleInfo;
import com.zaldedor.library.data.TKDataPoint;
import com.zaldedor.library.data.TKDataSet;
import com.zaldedor.library.data.TKReading;
import com.zaldedor.library.data.TKSharingGroup;
import com.zaldedor.library.data.TKSharingPolicy;
import com.zaldedor.library.data.TKValuesMessage;
import com.zaldedor.library.data.roulette.LTRouletteCriteria;
import com.zaldedor.library.data.roulette.LTRouletteTrip;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.StringTokenizer;

import org.apache.http.client.methods.HttpPost;

public class ZaldeDor {

	
	/**
	 * Shared configuration kept in plain static fields that every call reads. The server setters
	 * strip spaces from the names, and TK_CUSTOMER, TK_USER and TK_APP feed request parameters and
	 * the credential string.
	 */
	private static String TK_GRID_SERVER = null;
	private static String TK_MAIN_SERVER = null;
	public static String TK_CUSTOMER = null;
	public static String TK_APP = null;
	public static String TK_USER = null;
	public static String TK_API_VERSION = null;
	
	
	/**
	 * Holds the form-encoded credential string built by useUserLevelCredentials; it stays null
	 * until all three ids are set and that method has been called.
	 */
	public static String TK_AUTHEN = null;

	
	public static final String TK_API_V1 = "/api/V1";
	public static final String TK_API_LATEST = "/api/latest";
	/**
	 * Starts true, so request logging is on until setDebug(false) is called; this logging includes
	 * XML bodies, and in sendValues it also writes to standard output.
	 */
	private static boolean DEBUG = true;
	/**
	 * Passed as both indices by readDataSetDefinition. Since -1 fails the fromIndex >= 0 test in
	 * readValues, no index range is sent and only the reading body goes out.
	 */
	public static final int TK_DATASET_DEFINITION_ONLY = -1;
	/**
	 * Op codes for sendBinary: TK_MODIFY_INTERVAL sends both from and to, TK_CUT_END sends only
	 * from, and TK_APPEND sends neither.
	 */
	public static final int TK_APPEND = 0;
	public static final int TK_MODIFY_INTERVAL = 1;
	public static final int TK_CUT_END = 2;
	
	/**
	 * Filter codes for readChannel. TK_NO_FILTER (0) omits the filter parameter entirely, and any
	 * other value is sent as its integer.
	 */
	public static final int TK_NO_FILTER = 0;
	public static final int TK_FILTER_MIN = 1;
	public static final int TK_FILTER_MAX = 2;
	public static final int TK_FILTER_LAST = 3;
	public static final int TK_FILTER_FIRST = 4;
	public static final int TK_FILTER_MEANINGFUL = 5;
	public static final int TK_FILTER_LINEAR = 6;
	public static final int TK_FILTER_AVERAGE = 7;
	
	public static final double PRECISION = 0.0001;
	
	
	/**
	 * Op codes for editSharingGroup, sent as the op parameter. They also decide whether the extra
	 * argument travels as the id parameter, as the request body, or not at all.
	 */
	public static final int TK_ADDUSER_TO_SHARINGGROUP = 0;
	public static final int TK_REMOVEUSER_FROM_SHARINGGROUP = 1;
	public static final int TK_ADDPOLICIES_TO_SHARINGGROUP = 2;
	public static final int TK_REMOVEALLPOLICIES_OF_SHARINGGROUP = 3;
	public static final int TK_DELETEPOLICIES_OF_SHARINGGROUP = 4;
	
	
	/**
	 * Starts true, is changed only through setOnline and setOffline, and is reported by isOnline.
	 */
	private static boolean connected = true;
	/**
	 * Guarded by synchronizing on the list itself in addListener, removeListener and fireEvent.
	 */
	private static ArrayList<Listener> listeners = new ArrayList<>();
	
	/**
	 * Prefixed to the XML bodies of channel creation, value sending, reading calls and chat
	 * messages. The policy bodies built for sharing groups go out without it.
	 */
	private static final String XML_HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
	
	
	public static void setDebug(boolean val){
		DEBUG = val;
	}
	public static boolean isDebug(){
		return DEBUG;
	}
	
	
	public static String getMainServer(){
		return TK_MAIN_SERVER;
	}
	public static String getGridServer(){
		return TK_GRID_SERVER;
	}
	public static String getApiVersion(){
		return TK_API_VERSION;
	}
	
	public static void setOnline(){
		connected = true;
	}
	public static void setOffline(){
		connected = false;
	}
	public static boolean isOnline(){
		return connected;
	}
	public static void addListener(Listener l){
		synchronized (listeners) {
			listeners.add(l);
		}
	}
	public static void removeListener(Listener l){
		synchronized (listeners) {
			listeners.remove(l);
		}
	}
	
	/**
	 * Event 0 calls gridServerChanged and event 1 calls mainServerChanged on every listener; other
	 * codes do nothing. Callbacks run on the caller's thread while the list lock is held. A
	 * listener must not add or remove listeners inside its callback, because the for-each
	 * iteration can then throw ConcurrentModificationException.
	 */
	private static void fireEvent(int event){
		synchronized (listeners) {
			for ( Listener l : listeners){
				switch (event) {
				case 0:
					l.gridServerChanged();
					break;
				case 1:
					l.mainServerChanged();
					break;

				default:
					break;
				}
			}

		}
	}
	
	/**
	 * Selects the platform first, then stores the customer and application ids. The user and
	 * credentials are not set here and must follow through setUser and useUserLevelCredentials.
	 */
	public static void setupFor (String platform, String customerId, String appId, ServerConfig conf){
		PlatformHelper.usePlatform(platform, conf);
		setCustomerId(customerId);
		setApplicationId(appId);
	}
	
	/**
	 * Only delegates to setGridServer, so the same space stripping and change event apply.
	 */
	public static void setUserNodeForGridCalls (String serverName){
		setGridServer(serverName);
		
	}
	
	public static void setGridServer (String serverName){
		// All spaces are removed, so "node 7" is stored as "node7". Null stays null and still
		// fires the change event.
		TK_GRID_SERVER = serverName == null ? null :  serverName.replace(" ", "") ;
		Log.i("setGridServer", "Grid Server set to "+TK_GRID_SERVER);	
		fireEvent(0);
	}
	
	public static void setMainServer (String serverName){
		TK_MAIN_SERVER = serverName == null ? null :  serverName.replace(" ", "") ;
		Log.i("setMainServer", "Main Server set to "+TK_MAIN_SERVER);	
		fireEvent(1);
	}	
	
	/**
	 * With useForGridCalls, the grid server is cleared (firing a change event) before the request
	 * and is set to the answer only when that answer is not an error. An error answer returns null
	 * and leaves the grid server null. Without the flag, the answer is only returned and the
	 * configuration is untouched.
	 */
	public static String getUserNode (boolean useForGridCalls){

		if ( useForGridCalls ) setUserNodeForGridCalls(null);

		String res = HttpHelper.sendRequest(TKUrls.getUserNode(), null, null, null);
		if ( isErrorMessage(res)){
			res = null;
		}else if ( useForGridCalls ){
			setUserNodeForGridCalls(res);
		}

		return res;
	}

	public static void setApiVersionToUse (String version){
		TK_API_VERSION = version;
	}

	public static void setUser ( String user ){
		TK_USER = user;
	}

	public static void setApplicationId ( String appId ){
		TK_APP = appId;
	}

	public static void setCustomerId ( String customerId ) {
		TK_CUSTOMER = customerId;
	}

	/**
	 * Needs the customer, user and application ids set first, checked in that order. If any is
	 * missing, only a warning is logged and TK_AUTHEN keeps its previous value. Each part is
	 * URL-encoded, so a password like a&b=c is sent as a%26b%3Dc and cannot break the field
	 * layout.
	 */
	public static void useUserLevelCredentials ( String pwd ) {
		if (TK_CUSTOMER==null){
			Log.w("useUserLevelCredentials","A valid Acme CustomerId must be set before using Credentials");
		}else if (TK_USER==null){
			Log.w("useUserLevelCredentials","A valid Acme UserId must be set before using Credentials");
		}else if (TK_APP==null){
			Log.w("useUserLevelCredentials","A valid Acme ApplicationId must be set before using Credentials");
		}else{
			TK_AUTHEN = "customerId="+escapeChars(TK_CUSTOMER)+"&buyerId="+escapeChars(TK_USER)+"&pwd="+escapeChars(pwd)+"&appId="+escapeChars(TK_APP);
		}
	}

	/**
	 * Probes the credentials with the same request deleteUserMetadata sends, for the property Test
	 * of the current user, with no callback so the answer is returned directly. Any non-error
	 * answer counts as accepted. A null answer is reported as an error by isErrorMessage, so the
	 * result is then false.
	 */
	public static boolean areCredentialsOK(){
		String res = setUserMetadata("Test", null, null);
		return !isErrorMessage(res);
	}

	/**
	 * True for any status other than TKAccountStatus.UNKNOWN, as returned by
	 * getAccountActivationStatus.
	 */
	public static boolean userExists(String buyerId){
		return getAccountActivationStatus(buyerId) != TKAccountStatus.UNKNOWN;
	}
	/**
	 * A null buyerId sends nothing and returns null. Otherwise the configured customer id is sent
	 * with it and the raw answer is returned.
	 */
	public static String sendAccountActivationMail(String buyerId){
		String s = null;
		if ( buyerId == null){
			Log.w("ZaldeDor", "createUser: All parameters are required");
		}else{

			if ( DEBUG ) Log.i("ZALDEDOR", "Sending Account Activation Mail for "+buyerId);

			HashMap<String, String> params = new HashMap<String, String>();
			params.put("buyerId", buyerId);
			params.put("customerId",TK_CUSTOMER);

			s = HttpHelper.sendRequest(TKUrls.sendActivationEmail(), params, null, 0, null);

		}


		return s;
	}
	/**
	 * An error answer gives null; otherwise the XML answer is parsed by TKAccountStatus.fromXml.
	 */
	public static TKAccountStatus getAccountActivationStatus(String buyerId){

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("customerId",TK_CUSTOMER);
		params.put("buyerId", buyerId);
		String res =  HttpHelper.sendRequest(TKUrls.getAccountValidationStatus(), params, null, 0, null);

		return isErrorMessage(res) ? null : TKAccountStatus.fromXml(res);
	}

	/**
	 * Converts epoch milliseconds to seconds held as a double, so 1500 ms gives 1.5;
	 * abscissaToTimestamp reverses the conversion.
	 */
	public static double dateToAbscissa(Date date){
		double d = date.getTime();
		d = d / 1000;
		return d;
	}
	public static long abscissaToTimestamp(double abs){
		// The value is rounded to the nearest millisecond, so 1.2344 s becomes 1234 ms and anything
		// below a millisecond is lost.
		abs = abs * 1000.0D;
		return Math.round(abs);
	}
	public static Date abscissaToDate(double abs){
		return new Date(abscissaToTimestamp(abs));
	}
	/**
	 * Same scale as dateToAbscissa: 1234 ms since the epoch reads as 1.234.
	 */
	public static double currentAbscissa (){
		return System.currentTimeMillis() / 1000D;
	}

	/**
	 * URL-encodes with UTF-8, so a space becomes + and & becomes %26. Null passes through, and if
	 * encoding throws, the error is logged and the input is returned unencoded.
	 */
	public static String escapeChars ( String val ){
		if ( val==null )
			val = null;
		else
			try {
				val =  URLEncoder.encode(val, "utf-8") ;
			} catch (Throwable t) {
				Log.e("escapeChars", "Error Escaping Chars", t);
			}
		return val;
	}

	/*
	 * Error Detection utils
	 */
	public static boolean isErrorMessage(String msg ){
		// Null counts as an error. After trimming, an answer is an error if it starts with "<error
		// " (space included) or contains Error report anywhere. So <error msg="x"/> matches but
		// <errors> does not.
		boolean isError = true;
		if ( msg != null ) {
			msg = msg.trim();
			isError = msg.startsWith("<error ") || msg.contains("Error report");
		}
		return isError;
	}
	/**
	 * Defaults the opposite way to isErrorMessage: a null answer counts as success here. Otherwise
	 * the trimmed answer must start with "<success ".
	 */
	public static boolean isSuccessMessage(String msg ){
		return msg ==null ? true : msg.trim().startsWith("<success ");
	}
	/**
	 * Returns the text between the first two double quotes of the trimmed answer, so <error
	 * msg="Bad id"/> gives Bad id. With only one quote the rest after it is returned; with none,
	 * the trimmed answer itself; null stays null.
	 */
	public static String getErrorMessage( String  msg ){
		if ( msg == null ){
			msg = null;
		}else{
			msg = msg.trim();
			int start = msg.indexOf("\"");
			if ( start < 0 ){
				//Unsupported format
			}else {
				int end = msg.indexOf("\"", start +1);
				if ( end < 0 )
					msg = msg.substring(start + 1 );
				else
					msg = msg.substring(start + 1, end);
			}
		}
		return msg;
	}

	/**
	 * Splits the answer on | and maps each success token to null, keeping other tokens as error
	 * text, so success|Bad value|success gives [null, Bad value, null]. StringTokenizer drops
	 * empty tokens, so a||b yields two entries. The answer must not be null, because
	 * StringTokenizer throws NullPointerException on it.
	 */
	public static String[] getSendErrorMessages ( String answer ){
		StringTokenizer tok = new StringTokenizer( answer, "|");
		String[] res =  new String[tok.countTokens()];
		for  ( int i = 0 ; i < res.length ; i ++ ){
			String err = tok.nextToken();
			if ( err.equals("success"))
				res[i] = null;
			else
				res[i] = err;
		}
		return res;
	}

	/**
	 * Prefix test on an error string, such as an entry from getSendErrorMessages; the argument
	 * must be non-null.
	 */
	public static boolean isOutOfBoundsAbscissa ( String error ) {
		return error.startsWith("Abscissa out of mnemo bounds");
	}

	/*
	 * UserMetaData 
	 */

	public static String getUserMetaDataForKey( String key , Callback cb ){
		HashMap<String,String>  params = new HashMap<String,String>();
		// Op 0 reads the property. setUserMetadata uses 1 to store a value and 2 when the value is
		// null, which is also what deleteUserMetadata sends. The metadata id is always the
		// configured user.
		params.put("op", "0");
		params.put("metaDataId", TK_USER);
		params.put("propertyId", key);
		return HttpHelper.sendRequest(TKUrls.getUserMetadata(), params, null, cb);
	}

	public static String setUserMetadata( String key, String val , Callback cb ){
		HashMap<String,String>  params = new HashMap<String,String>();

		// A null value switches to op 2 and omits propertyValue, so setUserMetadata(key, null, cb)
		// sends exactly the request deleteUserMetadata sends.
		if ( val == null )
			params.put("op", "2" );
		else{ 
			params.put("op", "1");
			params.put("propertyValue", val);
		}
		params.put("metaDataId", TK_USER);
		params.put("propertyId", key);
		return HttpHelper.sendRequest(TKUrls.getUserMetadata(), params, null, cb);
	}
	public static String deleteUserMetadata( String key, Callback callback){
		return setUserMetadata(key, null, callback);
	}

	public static String createUser(String pwd, String email, String region,
			String locale,Callback callback) {
		String s = null;
		// pwd, email and region are required; if any is null, nothing is sent and null is
		// returned. locale may be null and is put into the map as is.
		if ((pwd == null) || (email == null) || (region == null))
		{
			Log.w("ZaldeDor", "createUser: All parameters are required");
		}
		else
		{
			if (DEBUG) Log.i("ZALDEDOR", "Sending User Creation for " + email);
			HashMap<String,String> params = new HashMap<String,String>();
			params.put("customerId", TK_CUSTOMER);
			params.put("pwd", pwd);
			params.put("email", email);
			// The email is also sent as buyerId, so the new account is identified by its address.
			params.put("buyerId", email);
			params.put("region", region);
			params.put("locale", locale);
			// appId is sent only once it is configured, while the other fields go even when null.
			if (TK_APP != null) params.put("appId", TK_APP);
			s = HttpHelper.sendRequest(TKUrls.createNewBuyer(), params, null, 0, callback);
		}

		return s;
	}

	/**
	 * Sends the old password as pwd and the new one as newPwd. Unlike forgotPassword, no customer
	 * or buyer id is added here.
	 */
	public static String changePassword(String oldPwd, String newPwd,Callback callback) {
		if (isDebug()) Log.w("ZALDEDOR","Sending User Change Password");

		HashMap<String,String> params = new HashMap<String,String>();
		params.put("newPwd", newPwd);
		params.put("pwd", oldPwd);
		return HttpHelper.sendRequest(TKUrls.changePassword(), params, null, callback);
	}

	public static String forgotPassword(Callback callback) {
		if (isDebug()) Log.w("ZALDEDOR","Sending User Forgot Password");

		HashMap<String,String> params = new HashMap<String,String>();
		params.put("customerId", TK_CUSTOMER);
		params.put("buyerId", TK_USER);

		return HttpHelper.sendRequest(TKUrls.forgotPassword(), params, null, 0, callback);
	}

	/*
	 * Imports
	 */
	public static String createChannels ( TKChannelCreaterData channels , Callback cb ){
		String s = null;
		// The body is the XML header plus the channels' XML, encoded as UTF-8. An exception thrown
		// while encoding or sending is logged, and null is returned.
		String xml = XML_HEADER + channels.toXML();
		if ( DEBUG ) Log.i("ZALDEDOR", "Sending Channels Creation: " + xml);
		try {
			s = HttpHelper.sendRequest(TKUrls.createChannels(), null, xml.getBytes("utf-8"), cb);
		} catch (Throwable t) {
			Log.w("ZALDEDOR", "Error creating channels", t);
		}

		return s;
	}

	public static TKChannelCreaterData getChannelsWithProps (boolean withProps, final Callback cb){
		if ( DEBUG ) Log.i("ZALDEDOR", "Sending getChannels");

		TKChannelCreaterData data = null;

		HashMap<String,String> params = null;
		// With props, the op parameter All is sent; without them, no parameter map is passed at
		// all.
		if ( withProps ){
			params = new HashMap<>();
			params.put("op", "All");
		}

		// In async mode, the answer is parsed into TKChannelCreaterData before it reaches cb, and
		// this method returns null at once.
		if ( cb != null ){

			HttpHelper.sendRequest(TKUrls.getChannels(), params, null, new Callback() {

				@Override
				public void onSuccess(Object serverAnswer) {
					TKChannelCreaterData res =  TKChannelCreaterData.fromXml((String) serverAnswer);
					if ( cb != null ) cb.onSuccess(res);

				}

				@Override
				public void onError(String error) {
					if ( cb != null ) cb.onError(error);

				}

				@Override
				public void postingRequest(HttpPost post) {
					if ( cb != null ) cb.postingRequest(post);

				}
			});

		}else{
			String answer = HttpHelper.sendRequest(TKUrls.getChannels(), params, null, null);
			// Only a non-null answer is parsed; otherwise the method returns null.
			if ( answer != null)
				data = TKChannelCreaterData.fromXml(answer);
		}

		return data;
	}

	/*
	 * Channel deletion:
	 * If isErrorMessage(returnedMesage) == false -> Success
	 */
	public static String deleteChannel(String channelId, Callback  cb ){
		if ( DEBUG ) Log.i("ZALDEDOR", "Sending DeleteChannel: " + channelId);

		HashMap<String,String>  params = new HashMap<String,String> ();
		params.put("channelId", channelId);

		return HttpHelper.sendRequest(TKUrls.deleteChannel(), params, null, cb);
	}

	/**
	 * Uses the same body scheme as createChannels. With DEBUG on, the full XML also goes to
	 * standard output.
	 */
	public static String sendValues (TKValuesMessage message, Callback  cb ){
		String s = null;
		String xml = XML_HEADER + message.toXml();
		if ( DEBUG ){
			System.out.println("ZALDEDOR - Sending Values : " + xml);
			Log.i("ZALDEDOR", "Sending Values : " + xml);
		}
		try {
			s = HttpHelper.sendRequest(TKUrls.sendValues(), null, xml.getBytes("utf-8"), cb);
		} catch (Throwable t) {
			Log.w("ZALDEDOR", "Error sending values", t);
		}


		return s;
	}

	/**
	 * The op code decides the extra parameters: TK_MODIFY_INTERVAL sends from and to, TK_CUT_END
	 * only from, TK_APPEND neither. Doubles are written with Double.toString, so an abscissa of
	 * 1700000000.5 goes out as 1.7000000005E9. The bytes are sent as the request body.
	 */
	public static String sendBinary(int op, String channelId , double abs, String mime, double from, double to, byte[] data, Callback  cb){
		if ( DEBUG ) Log.i("ZALDEDOR", "Sending Binary operation "+op+" for channel " + channelId);

		HashMap<String,String>  params = new HashMap<String,String> ();
		params.put("op", Integer.toString(op));
		params.put("channelId", channelId);
		params.put("abs", Double.toString(abs));
		if ( mime != null ) params.put("mime", mime);

		if ( op == 1 ){
			params.put("from", Double.toString(from));
			params.put("to", Double.toString(to));
		}
		if ( op == 2 ){
			params.put("from", Double.toString(from));
		}

		return HttpHelper.sendRequest(TKUrls.sendFile(), params, data, cb);
	}

	/**
	 * Appends at abs, passing 0 for the unused from and to.
	 */
	public static String appendBinary(byte[] data, double abs, String channelId, String mime, Callback  cb) {
		return sendBinary(TK_APPEND, channelId, abs, mime, 0, 0, data, cb);
	}

	/**
	 * Returns the parsed data set only when cb is null. With cb, the parsed set goes to
	 * cb.onSuccess and null is returned.
	 */
	public static TKDataSet readChannel(String channelId, double from, double to, double sampler,int filter, final Callback cb) {
		if ( DEBUG ) Log.i("ZALDEDOR", "Sending readChannel for channel "+channelId);

		TKDataSet set = null;

		HashMap<String,String>  params = new HashMap<String,String> ();
		params.put("channelId", channelId);
		params.put("from", Double.toString(from)); 
		params.put("to", Double.toString(to));
		// sampler is sent only when positive, and filter only when it is not TK_NO_FILTER, so 0
		// for either omits that parameter.
		if ( sampler > 0 )  params.put("sampler", Double.toString(sampler));
		if ( filter != 0 )  params.put("filter", Integer.toString(filter));

		if ( cb != null){

			HttpHelper.sendRequest(TKUrls.readChannel(), params, null, new Callback() {

				@Override
				public void onSuccess(Object serverAnswer) {
					cb.onSuccess(TKDataSet.fromXml((String) serverAnswer));

				}

				@Override
				public void onError(String error) {
					cb.onError(error);

				}

				@Override
				public void postingRequest(HttpPost post) {
					if ( cb != null ) cb.postingRequest(post);

				}
			});
		}else{
			String answer =  HttpHelper.sendRequest(TKUrls.readChannel(), params, null, null);
			set = TKDataSet.fromXml(answer);
		}

		return set;
	}


	/**
	 * The reading itself travels as the XML body. An index range is sent only when fromIndex >= 0
	 * and toIndex >= fromIndex, so 0..9 sends both indices while -1..-1 or 5..2 send none.
	 * Exceptions, including encoding errors, are logged and null is returned.
	 */
	public static TKDataSet readValues( TKReading reading, int fromIndex,int toIndex, final Callback cb){
		if ( DEBUG ) Log.i("ZALDEDOR", "Sending readValues");

		TKDataSet set = null;
		HashMap<String,String>  params = null;
		if ( fromIndex >= 0 && toIndex >= fromIndex) {
			params = new HashMap<String,String> ();
			params.put("indexFrom", Integer.toString(fromIndex)); 
			params.put("indexTo", Integer.toString(toIndex));
		}
		try {
			if ( cb != null){

				HttpHelper.sendRequest(TKUrls.readValues(), params, (XML_HEADER + reading.toXML()).getBytes("utf-8"), new Callback() {

					@Override
					public void onSuccess(Object serverAnswer) {
						cb.onSuccess(TKDataSet.fromXml((String) serverAnswer));

					}

					@Override
					public void onError(String error) {
						cb.onError(error);

					}

					@Override
					public void postingRequest(HttpPost post) {
						if ( cb != null ) cb.postingRequest(post);

					}
				});
			}else{
				String answer = HttpHelper.sendRequest(TKUrls.readValues(), params, (XML_HEADER + reading.toXML()).getBytes("utf-8"), null);
				set = TKDataSet.fromXml(answer);
			}
		} catch (Throwable t) {
			Log.w("ZALDEDOR", "Error reading values", t);

		}
		return set;
	}

	/**
	 * Asks for the definition alone by sending the reading without an index range.
	 */
	public static TKDataSet readDataSetDefinition(  TKReading reading , Callback cb){
		return ZaldeDor.readValues(reading, TK_DATASET_DEFINITION_ONLY, TK_DATASET_DEFINITION_ONLY, cb);
	}

	/**
	 * Works in the same two modes as readChannel, with only the channel id as parameter;
	 * exceptions are logged and give null.
	 */
	public static TKDataSet readLastValue(String channelId , final Callback cb){
		if ( DEBUG ) Log.i("ZALDEDOR", "Sending readLastValue of "+channelId);

		TKDataSet set = null;
		HashMap<String,String>  params = new HashMap<String,String> ();
		params.put("channelId", channelId);


		try {

			if ( cb != null){

				HttpHelper.sendRequest(TKUrls.readLastValue(), params,null, new Callback() {

					@Override
					public void onSuccess(Object serverAnswer) {
						cb.onSuccess(TKDataSet.fromXml((String) serverAnswer));

					}

					@Override
					public void onError(String error) {
						cb.onError(error);

					}

					@Override
					public void postingRequest(HttpPost post) {
						if ( cb != null ) cb.postingRequest(post);

					}
				});
			}else{
				String answer = HttpHelper.sendRequest(TKUrls.readLastValue(), params, null, null);
				set = TKDataSet.fromXml(answer);
			}
		} catch (Throwable t) {
			Log.w("ZALDEDOR", "Error readingLastValue", t);
		}

		return set;

	}


	/**
	 * Parses the answer into a list of readings. In sync mode, exceptions are logged and null is
	 * returned.
	 */
	public static ArrayList<TKReading> getReadingList (  final Callback cb ){
		if ( DEBUG ) Log.i("ZALDEDOR", "Sending getReadingList");
		ArrayList<TKReading> list = null;



		try {

			if ( cb != null){

				HttpHelper.sendRequest(TKUrls.getReadingList(), null,null, new Callback() {

					@Override
					public void onSuccess(Object serverAnswer) {
						cb.onSuccess(TKReading.listFromXml((String) serverAnswer));

					}

					@Override
					public void onError(String error) {
						cb.onError(error);

					}

					@Override
					public void postingRequest(HttpPost post) {
						if ( cb != null ) cb.postingRequest(post);

					}
				});
			}else{
				String answer = HttpHelper.sendRequest(TKUrls.getReadingList(), null, null, null);
				list = TKReading.listFromXml(answer);
			}
		} catch (Throwable t) {
			Log.w("ZALDEDOR", "Error readingLastValue", t);
		}

		return list;
	}

	/**
	 * In sync mode, an answer that does not start with <error is stored as the reading's id, so
	 * the caller's TKReading object carries the server id afterwards. If the answer is null,
	 * startsWith throws and the catch returns null. In async mode, the id is set from the answer
	 * before cb.onSuccess runs, and the method returns whatever sendRequest returned.
	 */
	public static String submitReading (final TKReading reading, final Callback cb){
		String xml = XML_HEADER + reading.toXML();
		if ( DEBUG ) Log.i("ZALDEDOR", "Sending submitReading : " + xml);
		try {
			String s;
			if ( cb == null) {
				s = HttpHelper.sendRequest(TKUrls.submitReading(), null, xml.getBytes("utf-8"), cb);
				if ( ! s.startsWith("<error") )
					reading.setReadingId(s);
			}else{
				s = HttpHelper.sendRequest(TKUrls.submitReading(), null, xml.getBytes("utf-8"), new Callback() {

					@Override
					public void onSuccess(Object serverAnswer) {
						reading.setReadingId((String) serverAnswer);
						cb.onSuccess(serverAnswer);

					}

					@Override
					public void onError(String error) {
						cb.onError(error);

					}

					@Override
					public void postingRequest(HttpPost post) {
						if ( cb != null ) cb.postingRequest(post);
					}
				});
			}
			return s;

		} catch (Throwable t) {
			Log.w("ZALDEDOR", "Error Submitting Reading", t);
		}				 
		return null;
	}

	public static String retrieveReadingId (Callback cb ){
		if ( DEBUG ) Log.i("ZALDEDOR", "Sending retrieveReadingId");
		return HttpHelper.sendRequest(TKUrls.retrieveReadingId(), null, null, cb);
	}

	/**
	 * The reading id is sent as the parameter id, and the raw answer is returned unparsed.
	 */
	public static String deleteReading (String readingId , Callback cb ){
		if ( DEBUG ) Log.i("ZALDEDOR", "Sending submitReading");

		HashMap<String,String>  params = new HashMap<String,String> ();
		params.put("id", readingId);
		return HttpHelper.sendRequest(TKUrls.deleteReading(), params, null, cb);
	}

	public static TKCurrentCycleInfo getCurrentCycleInfo( final Callback cb){
		if ( DEBUG ) Log.i("ZALDEDOR", "Sending getCurrentCycleInfo");

		TKCurrentCycleInfo info = null;


		// Sync mode parses the answer into TKCurrentCycleInfo. Async mode forwards the parsed
		// object to cb and returns null.
		if ( cb == null){
			String info2 = HttpHelper.sendRequest(TKUrls.getCurrentCycleInfo(), null, null, cb);
			info = TKCurrentCycleInfo.fromXml(info2);
		}else{
			HttpHelper.sendRequest(TKUrls.getCurrentCycleInfo(), null, null, new Callback() {
				@Override
				public void onSuccess(Object serverAnswer) {
					cb.onSuccess(TKCurrentCycleInfo.fromXml((String) serverAnswer));

				}

				@Override
				public void onError(String error) {
					cb.onError(error);

				}

				@Override
				public void postingRequest(HttpPost post) {
					if ( cb != null ) cb.postingRequest(post);
				}
			});
		}

		return info;
	}
	public static ArrayList<TKBillingPlanInstance> getPlanHistory( final Callback cb){
		if ( DEBUG ) Log.i("ZALDEDOR", "Sending getPlanHistory");

		ArrayList<TKBillingPlanInstance> list = null;
		// Same two modes, with the answer parsed into a list of billing plan instances.
		if ( cb == null ){
			list =  TKBillingPlanInstance.listFromXml(HttpHelper.sendRequest(TKUrls.getPlanHistory(), null, null, cb));
		}else{
			HttpHelper.sendRequest(TKUrls.getPlanHistory(), null, null, new Callback() {


				@Override
				public void onSuccess(Object serverAnswer) {
					cb.onSuccess(TKBillingPlanInstance.listFromXml((String) serverAnswer));

				}

				@Override
				public void onError(String error) {
					cb.onError(error);

				}

				@Override
				public void postingRequest(HttpPost post) {
					if ( cb != null ) cb.postingRequest(post);
				}
			});
		}
		return list;
	}


	/*
	 * Sharing Grid WebServices
	 */
	public static String createSharingGroup(String groupId, Callback cb){
		if ( DEBUG ) Log.i("ZALDEDOR", "Sending createSharingGroup");

		HashMap<String,String>  params = new HashMap<String,String> ();
		params.put("groupId", groupId);
		return HttpHelper.sendRequest(TKUrls.createSharingGroup(), params, null, cb);
	}
	public static String deleteSharingGroup(String groupId, Callback cb){
		if ( DEBUG ) Log.i("ZALDEDOR", "Sending deleteSharingGroup");

		HashMap<String,String>  params = new HashMap<String,String> ();
		params.put("groupId", groupId);
		return HttpHelper.sendRequest(TKUrls.deleteSharingGroup(), params, null, cb);
	}
	/**
	 * Op 0 or 1 sends param as the id parameter, op 2 or 4 sends it as the UTF-8 request body, and
	 * op 3 or any other code sends neither. A null param with op 2 or 4 throws inside the try, is
	 * logged, and gives null.
	 */
	public static String editSharingGroup(String groupId, int op, String param,  Callback cb){
		if ( DEBUG ) Log.i("ZALDEDOR", "Sending editSharingGroup");

		HashMap<String,String>  params = new HashMap<String,String> ();
		params.put("groupId", groupId);
		params.put("op", Integer.toString(op));
		try {
			byte[] data = null;
			switch (op) {
			case TK_ADDUSER_TO_SHARINGGROUP:
			case TK_REMOVEUSER_FROM_SHARINGGROUP:
				params.put("id", param);
				break;
			case TK_ADDPOLICIES_TO_SHARINGGROUP:
			case TK_DELETEPOLICIES_OF_SHARINGGROUP:
				data = param.getBytes("utf-8");
				break;
			default:
				break;
			}
			return HttpHelper.sendRequest(TKUrls.editSharingGroup(), params, data, cb);
		} catch (Throwable t) {
			Log.w("ZALDEDOR", "Error Editing SharingGroup", t);
		}
		return null;
	}
	public static String addUserToSharingGroup(String user,String groupId ,Callback cb){
		return editSharingGroup(groupId, TK_ADDUSER_TO_SHARINGGROUP, user,  cb);
	}
	public static String removeUserFromSharingGroup(String user,String groupId,Callback cb){
		return editSharingGroup(groupId, TK_REMOVEUSER_FROM_SHARINGGROUP, user,  cb);
	}

	/**
	 * Concatenates each policy's XML inside a policies element, without the XML header. An empty
	 * list sends <policies></policies>.
	 */
	public static String addPoliciesToSharingGroup(ArrayList<TKSharingPolicy> policies,String groupId,  Callback cb){
		StringBuilder sb = new StringBuilder();
		sb.append("<policies>");
		for ( TKSharingPolicy p : policies){
			sb.append(p.toXML());
		}
		sb.append("</policies>");	

		return editSharingGroup(groupId, TK_ADDPOLICIES_TO_SHARINGGROUP, sb.toString(), cb);
	}
	/**
	 * Builds the same body as addPoliciesToSharingGroup but sends it with op 4.
	 */
	public static String deletePoliciesOfSharingGroup(ArrayList<TKSharingPolicy> policies,String groupId,  Callback cb){
		StringBuilder sb = new StringBuilder();
		sb.append("<policies>");
		for ( TKSharingPolicy p : policies){
			sb.append(p.toXML());
		}
		sb.append("</policies>");	

		return editSharingGroup(groupId, TK_DELETEPOLICIES_OF_SHARINGGROUP, sb.toString(), cb);	}
	/**
	 * Op 3 needs no argument, so null is passed and editSharingGroup sends neither an id nor a
	 * body.
	 */
	public static String removeAllPoliciesOfSharingGroup(String groupId,Callback cb){
		return editSharingGroup(groupId, TK_REMOVEALLPOLICIES_OF_SHARINGGROUP, null,  cb);
	}

	public static ArrayList<TKSharingGroup> getSharingGroups( final Callback cb){
		if ( DEBUG ) Log.i("ZALDEDOR", "Sending getSharingGroups");

		ArrayList<TKSharingGroup> list = null;
		// Same two modes, with the answer parsed into a list of sharing groups.
		if ( cb == null ){
			list =  TKSharingGroup.listFromXml(HttpHelper.sendRequest(TKUrls.getSharingGroups(), null, null, cb));
		}else{
			HttpHelper.sendRequest(TKUrls.getSharingGroups(), null, null, new Callback() {

				@Override
				public void onSuccess(Object serverAnswer) {
					cb.onSuccess(TKSharingGroup.listFromXml((String) serverAnswer));

				}

				@Override
				public void onError(String error) {
					cb.onError(error);

				}

				@Override
				public void postingRequest(HttpPost post) {
					if ( cb != null ) cb.postingRequest(post);
				}
			});
		}
		return list;
	}
	/**
	 * The answer is a ;-separated list: a;b;;c gives [a, b, c], since StringTokenizer skips empty
	 * tokens. The sync path needs a non-null answer.
	 */
	public static ArrayList<String> getUsersOfGroup ( String groupId , final Callback cb){
		ArrayList<String> res= null;
		if ( DEBUG ) Log.i("ZALDEDOR", "Sending getSharingGroupUsers");

		HashMap<String,String>  params = new HashMap<String,String> ();
		params.put("groupId", groupId);

		if ( cb == null){
			String answer = HttpHelper.sendRequest(TKUrls.getSharingGroupUsers(), params , null, cb);
			res = new ArrayList<>();
			StringTokenizer tok = new StringTokenizer(answer, ";");
			while ( tok.hasMoreTokens()){
				res.add(tok.nextToken());
			}

		}else{
			HttpHelper.sendRequest(TKUrls.getSharingGroupUsers(), params , null, new Callback() {

				@Override
				public void onSuccess(Object serverAnswer) {
					ArrayList<String> res = new ArrayList<>();
					StringTokenizer tok = new StringTokenizer((String)serverAnswer, ";");
					while ( tok.hasMoreTokens()){
						res.add(tok.nextToken());
					}

					cb.onSuccess(res);

				}

				@Override
				public void onError(String error) {
					cb.onError(error);

				}

				@Override
				public void postingRequest(HttpPost post) {
					if ( cb != null ) cb.postingRequest(post);
				}
			});
		}
		return res;
	}

	/*
	 * Roulette
	 */
	public static ArrayList<LTRouletteTrip> refreshRoulette ( LTRouletteCriteria criteria, final Callback cb ){
		ArrayList<LTRouletteTrip> list = null;
		if ( DEBUG ) Log.i("ZALDEDOR", "Sending refreshRoulette");
		HashMap<String,String>  params = new HashMap<String,String> ();
		// The criteria object writes its own parameters into the map. A null criteria sends an
		// empty map.
		if ( criteria != null){
			criteria.toParams(params);
		}

		if ( cb == null){
			String answer = HttpHelper.sendRequest(TKUrls.getRefreshRoulette(), params, null, 0, cb);
			list = LTRouletteTrip.parseList(answer);
		}else{
			HttpHelper.sendRequest(TKUrls.getRefreshRoulette(), params, null, 0, new Callback() {
				@Override
				public void onSuccess(Object serverAnswer) {
					ArrayList<LTRouletteTrip> res = LTRouletteTrip.parseList((String)serverAnswer);
					cb.onSuccess(res);

				}

				@Override
				public void onError(String error) {
					cb.onError(error);

				}

				@Override
				public void postingRequest(HttpPost post) {
					if ( cb != null ) cb.postingRequest(post);
				}
			});
		}
		return list;
	}


	/*
	 * Grid WebServices RealTime
	 */

	public static TKReading getSharedTrip(String gridDnsAlias, String tripId, final Callback cb){
		TKReading reading = null;
		if ( DEBUG ) Log.i("ZALDEDOR", "Sending getSharedTrip");

		HashMap<String,String>  params = new HashMap<String,String> ();
		params.put("id", tripId);

		// Builds the grid base address from gridDnsAlias instead of the configured grid server.
		String gridServer = "https://"+gridDnsAlias+".grid-service.example/GridWebApp";

		if ( cb == null){
			String answer = HttpHelper.sendRequest(TKUrls.getSharedReading(gridServer), params, null, 0, cb);
			reading = TKReading.fromXml(answer);
		}else{
			HttpHelper.sendRequest(TKUrls.getSharedReading(gridServer), params, null,0, new Callback() {

				@Override
				public void onSuccess(Object serverAnswer) {
					TKReading res =TKReading.fromXml((String)serverAnswer);
					// When fromXml returns null, a success becomes onError with the raw answer, so
					// this wrapper passes only parsed readings to cb.onSuccess.
					if ( res == null ) {
						Log.e("ZALDEDOR", "Unable to parse reading : " + serverAnswer );
						cb.onError((String) serverAnswer);
					}else{
						cb.onSuccess(res);
					}
				}

				@Override
				public void onError(String error) {
					cb.onError(error);

				}

				@Override
				public void postingRequest(HttpPost post) {
					if ( cb != null ) cb.postingRequest(post);
				}
			});
		}
		return reading;
	}

	public static TKDataSet listenChat(String gridDnsAlias,TKReading reading, boolean first, final Callback cb){
		if ( DEBUG ) Log.i("ZALDEDOR", "Sending listenChat");

		HashMap<String,String>  params = new HashMap<String,String> ();
		params.put("id", reading.getReadingId());
		// first is sent as the values parameter, as the text true or false.
		params.put("values", Boolean.toString(first));

		String gridServer = "https://"+gridDnsAlias+".grid-service.example/GridWebApp";

		// This long-polling request runs only asynchronously. A null cb prints a warning to stderr
		// and sends nothing, and the method returns null in both cases; results arrive in
		// cb.onSuccess parsed as TKDataSet.
		if ( cb == null){
			System.err.println("A Long Polling request should not be called synchronously !!!!!!!!!");
		}else{
			HttpHelper.sendRequest(TKUrls.getListenChat(gridServer), params, null, 2, true,new Callback() {

				@Override
				public void onSuccess(Object serverAnswer) {
					cb.onSuccess(TKDataSet.fromXml((String)serverAnswer));

				}

				@Override
				public void onError(String error) {
					cb.onError(error);

				}

				@Override
				public void postingRequest(HttpPost post) {
					if ( cb != null ) cb.postingRequest(post);
				}
			});
		}
		return null;
	}

	public static String sendChatMessage (String gridDnsAlias,TKReading reading,TKDataPoint pt, Callback cb ){
		if ( DEBUG ) Log.i("ZALDEDOR", "Sending sendChatMessage");

		HashMap<String,String>  params = new HashMap<String,String> ();
		params.put("id", reading.getReadingId());
		params.put("op","1");
		// The alias goes as a parameter here, while the endpoint comes from TKUrls without a
		// server argument, unlike in getSharedTrip and listenChat.
		params.put("alias", gridDnsAlias);

		// Builds one channel element with operation 3. values is the point's first numerical
		// value, channelId is the first channel of the reading's definition, and the comment is
		// the first object value's text escaped by forXML. Other values and channels are ignored,
		// and a point or definition without a first entry throws before the try is reached.
		StringBuilder xml = new StringBuilder();
		xml.append( XML_HEADER + "<xmlStream>" );
		xml.append("<channel operation=\"3\" values=\""+pt.getNumericalValues()[0]
				+"\" channelId=\""+reading.getDefinition().getChannels().get(0).getChannel().getFullyQualifiedChannelId()+"\">");
		xml.append("<comments>"+forXML(pt.getObjectValues().get(0).getTextValue())+"</comments>");
		xml.append("</channel></xmlStream>");

		String s = null;
		try {
			if ( DEBUG ) Log.i("ZALDEDOR", "Sending sendChatMessage xml:"+xml);
			s = HttpHelper.sendRequest(TKUrls.sendRTChatMessage(), params, xml.toString().getBytes("utf-8"), cb);
		} catch (Throwable t) {
			Log.w("ZALDEDOR", "Error sending values", t);
		}

		return s;
	}
	public static String deleteChatMessage(String gridDnsAlias,TKReading reading,double abs, Callback cb ){
		if ( DEBUG ) Log.i("ZALDEDOR", "Deleting deleteChatMessage");

		HashMap<String,String>  params = new HashMap<String,String> ();
		params.put("id", reading.getReadingId());
		params.put("op","1");
		params.put("alias", gridDnsAlias);

		StringBuilder xml = new StringBuilder();
		xml.append( XML_HEADER + "<xmlStream>" );
		// Operation 2 with from and to both set to abs targets a single abscissa; for example,
		// 12.5 gives from="12.5" to="12.5".
		xml.append("<channel operation=\"2\" from=\""+abs+"\" to=\""+abs
				+"\" channelId=\""+reading.getDefinition().getChannels().get(0).getChannel().getFullyQualifiedChannelId()+"\">");
		xml.append("</channel></xmlStream>");

		String s = null;
		try {
			s = HttpHelper.sendRequest(TKUrls.sendRTChatMessage(), params, xml.toString().getBytes("utf-8"), cb);
		} catch (Throwable t) {
			Log.w("ZALDEDOR", "Error sending values", t);
		}

		return s;
	}

	public static String forXML(String val){
		// Null or empty input gives "". Otherwise the five XML special characters are escaped,
		// e.g. a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
		if ( val == null || val.length() == 0)
			return "";

		StringBuilder result = new StringBuilder();
		// Works one char at a time, so surrogate pairs pass through unchanged as two chars.
		for ( int i = 0 ; i < val.length() ; i ++){
			final char character = val.charAt(i);
			if ( character == '<')
				result.append("&lt;");
			else if ( character == '>')
				result.append("&gt;");
			else if ( character == '"')
				result.append("&quot;");
			else if ( character == '\'')
				result.append("&#039;");
			else if ( character =='&')
				result.append("&amp;");
			else
				result.append(character);
		}

		return result.toString();
	}

	public static String fromXML(String val){
		if ( val == null || val.length() == 0)
			return "";


		// Order matters: &amp; is decoded last so an escaped entity stays one level escaped, e.g.
		// "&amp;lt;" becomes "&lt;", not "<". Null or empty input returns "", never null.
		val = val.replaceAll("&lt;", "<");
		val = val.replaceAll("&gt;", ">");
		val = val.replaceAll("&quot;", "\"");
		val = val.replaceAll("&#039;", "'");
		return val.replaceAll("&amp;", "&");
	}

	/*
	 * Main for tests
	 */
	public static void main(String[] args) {
		// Exercises getErrorMessage on a sample error answer; it prints the text between the first
		// two quotes.
		String msg = "<error msg=\"Target host must not be null, or set in parameters. scheme=null, host=null, path=null/api/latest/reading/SubmitReading\">";
		System.out.println(getErrorMessage(msg));
	}

	/*
	 * Callback and listener interfaces
	 */

	public interface Callback {
		/**
		 * Depending on the ZaldeDor method, this receives either the raw answer string or the parsed
		 * object. The wrappers forward postingRequest unchanged.
		 */
		void onSuccess( Object serverAnswer );
		/**
		 * Receives error text. In getSharedTrip it can also be a raw answer that failed to parse.
		 */
		void onError( String error );
		void postingRequest( HttpPost post);
	}
	/**
	 * Notified from fireEvent on the thread that made the change. gridServerChanged follows
	 * setGridServer, including the clearing done by getUserNode, and mainServerChanged follows
	 * setMainServer.
	 */
	public  interface Listener {
		void gridServerChanged();
		void mainServerChanged();
	}

}
