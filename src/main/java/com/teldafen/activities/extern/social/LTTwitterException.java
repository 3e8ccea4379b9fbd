package com.teldafen.activities.extern.social;

/**
 * Checked exception for failed Twitter operations, keeping the underlying cause.
 */
public class LTTwitterException extends Exception {
	
	public LTTwitterException(Exception e) {
		super(e);
	}
	
	public LTTwitterException(String errorMessage, Throwable cause) {
		super(errorMessage, cause);
	}
	
}
