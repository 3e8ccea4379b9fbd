/*
 * Maps each server endpoint to its URL: user and roulette paths live on the main server, while
 * channels, data, readings, sharing groups and chat live on the grid server. Most paths get
 * ZaldeDor's API version string inserted between the server and the path; those passed false do
 * not. For example, with main server S and version V, createNewBuyer returns S + V +
 * "/user/CreateNewBuyer". Methods taking gridUrl use the given base instead of the current grid
 * server and never add a version.
 */
package com.zaldedor.library.client;

import com.zaldedor.library.ZaldeDor;

/**
 * Each URL is built from ZaldeDor's main or grid server at call time, so results change after
 * PlatformHelper switches platform.
 */
public class TKUrls {
	// USER
	public static String getUserNode() {
		return urlForMainServlet("/user/GetUserGrid", true);
	}
	public static String createNewBuyer() {
		return urlForMainServlet("/user/CreateNewBuyer", true);
	}
	public static String getAccountValidationStatus() {
		return urlForMainServlet("/user/GetAccountActivationStatus", true);
	}
	public static String sendActivationEmail() {
		return urlForMainServlet("/user/SendActivationEmail", true);
	}
	public static String deleteUser() {
		return urlForMainServlet("/user/Delete", true);
	}
	public static String changePassword() {
		return urlForMainServlet("/user/ChangePwd", true);
	}
	public static String forgotPassword() {
		return urlForMainServlet("/user/ForgotPwd", true);
	}
	public static String getRefreshRoulette() {
		// Unversioned main-server path.
		return urlForMainServlet("/triproulette/GetPublishedTrips", false);
	}
	
	// GRID
	public static String getUserMetadata() {
		return urlForGridServlet("/user/MetaData", true);
	}
	public static String getUserChannels() {
		return urlForGridServlet("/channel/GetChannels", true);
	}
	public static String createChannels(){
		return urlForGridServlet("/channel/CreateChannels", true);
	}	
	/**
	 * Returns the same URL as getUserChannels.
	 */
	public static String getChannels(){
		return urlForGridServlet("/channel/GetChannels", true);
	}
	public static String deleteChannel(){
		return urlForGridServlet("/channel/DeleteChannel", true);
	}
	public static String sendValues() {
		return urlForGridServlet("/data/SendValues", true);
	}	
	public static String readValues() {
		return urlForGridServlet("/data/ReadValues", true);
	}	
	public static String readLastValue() {
		return urlForGridServlet("/data/ReadLastValue", true);
	}	
	public static String readChannel() {
		return urlForGridServlet("/data/ReadChannel", true);
	}	
	public static String sendFile() {
		return urlForGridServlet("/data/SendBinaryFile", true);
	}	
	public static String getReadingList() {
		return urlForGridServlet("/reading/GetReadings", true);
	}	
	public static String submitReading() {
		return urlForGridServlet("/reading/SubmitReading", true);
	}	
	public static String retrieveReadingId() {
		return urlForGridServlet("/reading/RetrieveReadingId", true);
	}	
	public static String deleteReading() {
		return urlForGridServlet("/reading/DeleteReading", true);
	}	
	
	public static String getCurrentCycleInfo() {
		// Consumption actions are unversioned grid paths.
		return urlForGridServlet("/actions/consumption/CurrentCycleInfo", false);
	}
	
	public static String getPlanHistory() {
		return urlForGridServlet("/actions/consumption/UserPlanHistory", false);
	}

	public static String createSharingGroup() {
		return urlForGridServlet("/user/CreateSharingGroup", true);
	}
	
	public static String getSharingGroups() {
		return urlForGridServlet("/user/GetSharingGroups", true);
	}
	
	public static String getSharingGroupUsers() {
		return urlForGridServlet("/user/GetSharingGroupUsers", true);
	}
	
	public static String deleteSharingGroup() {
		return urlForGridServlet("/user/DeleteSharingGroup", true);
	}
	
	public static String editSharingGroup() {
		return urlForGridServlet("/user/EditSharingGroup", true);
	}
	
	/**
	 * Uses whatever grid base the caller passes rather than ZaldeDor's grid server.
	 */
	public static String getSharedReading(String gridUrl) {
		return gridUrl + "/actions/reading/GetSharedReading";
	}
	public static String downloadSharedReadingFile(String gridUrl) {
		return gridUrl + "/teldafen/DownloadSharedReadingFile";
	}
	public static String getSharedTripCover(String gridUrl) {
		return gridUrl + "/teldafen/GetTripCover";
	}
	
	public static String getListenChat(String gridUrl) {
		return gridUrl + "/teldafen/RTChatListen";
	}
	

	public static String sendRTChatMessage() {
		// Unversioned, unlike the other grid data paths.
		return urlForGridServlet("/teldafen/SendRTChatMessage", false);
	}
	
	
	/**
	 * Parts are joined with no separator added, so each servlet path starts with "/" and the
	 * server and version strings are used exactly as returned.
	 */
	private static String urlForMainServlet(String servletPath, boolean addVersion) {
		return ZaldeDor.getMainServer() + (addVersion ? ZaldeDor.getApiVersion() : "") + servletPath;
	}
	private static String urlForGridServlet(String servletPath, boolean addVersion) {
		return ZaldeDor.getGridServer() + (addVersion ? ZaldeDor.getApiVersion() : "") + servletPath;
	}
	
}
