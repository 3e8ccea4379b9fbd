// Stand-in for Google Analytics v3 (jar download, not on Maven Central): builds hits, sends nothing.
package com.google.analytics.tracking.android;

public interface Logger {
	void setLogLevel(LogLevel level);

	enum LogLevel {
		VERBOSE
	}
}
