/*
 * Reports whether the internet is reachable by passing the given context straight to
 * StatusHelper.isInternetReachable.
 */
package com.teldafen.network;

import android.content.Context;

import com.teldafen.models.StatusHelper;

public class NetReachablitiy {

	public static boolean chkConnectionStatus(Context ctx) {
		return StatusHelper.isInternetReachable(ctx);
	}

}
