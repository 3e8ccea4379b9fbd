/*
 * Supplies server addresses, customer ids and app ids per platform; PlatformHelper reads only the
 * three server getters.
 */
package com.zaldedor.library;

public interface ServerConfig {

	public String getQAServer();
	public String getTestServer();
	public String getProdServer();
	public String getProdCustomer();
	public String getQACustomer();
	public String getTestCustomer();
	public String getProdAppID();
	public String getQAAppID();
	public String getTestAppID();
	

}
