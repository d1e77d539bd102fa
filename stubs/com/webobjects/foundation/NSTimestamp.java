package com.webobjects.foundation;

import java.sql.Timestamp;

/**
 * Stand-in for the NSTimestamp class of WebObjects' Foundation framework: the current time.
 */
public class NSTimestamp extends Timestamp {

	public NSTimestamp() {
		super(System.currentTimeMillis());
	}
}
