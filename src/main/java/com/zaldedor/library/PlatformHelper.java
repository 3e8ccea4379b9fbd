/*
 * Switches the client to one platform by setting ZaldeDor's main server from the given config,
 * then clearing the grid server and all four credential fields.
 */
package com.zaldedor.library;

/**
 * Points ZaldeDor at one platform's main server and resets the grid server and credentials.
 */
public class PlatformHelper {

	public final static String QA = "QA";
	public final static String TEST = "Test";
	public final static String PROD = "Prod";
	
	
	/**
	 * Matching is exact and case-sensitive; null, "qa" or any other unknown value selects
	 * production.
	 */
	public static void usePlatform(String platform, ServerConfig config) {
		if (QA.equals(platform)) {
			useQA(config);
		}
		else if (TEST.equals(platform)) {
			useTest(config);
		}
		else {
			useProd(config);
		}
	}
	
	/**
	 * Clearing TK_AUTHEN makes HttpHelper.buildUrl return null for AUTHEN_REQUIRED requests until
	 * credentials are set again.
	 */
	public static void useProd(ServerConfig config) {
		ZaldeDor.setMainServer(config.getProdServer());
		ZaldeDor.setGridServer(null);
		ZaldeDor.TK_CUSTOMER = null;
		ZaldeDor.TK_APP = null;
		ZaldeDor.TK_AUTHEN = null;
		ZaldeDor.TK_USER = null;
	}

	public static void useQA(ServerConfig config) {
		ZaldeDor.setMainServer(config.getQAServer());
		ZaldeDor.setGridServer(null);
		ZaldeDor.TK_CUSTOMER = null;
		ZaldeDor.TK_APP = null;
		ZaldeDor.TK_AUTHEN = null;
		ZaldeDor.TK_USER = null;

	}

	public static void useTest(ServerConfig config) {
		ZaldeDor.setMainServer(config.getTestServer());
		ZaldeDor.setGridServer(null);
		ZaldeDor.TK_CUSTOMER = null;
		ZaldeDor.TK_APP = null;
		ZaldeDor.TK_AUTHEN = null;
		ZaldeDor.TK_USER = null;
	}


}
