package com.webobjects.foundation;

import org.apache.log4j.Logger;

/**
 * Stand-in for the NSNotificationCenter class of WebObjects' Foundation framework. This project
 * registers no observers, so a posted notification is only logged.
 */
public class NSNotificationCenter {

	private static final Logger log = Logger.getLogger(NSNotificationCenter.class);
	private static final NSNotificationCenter defaultCenter = new NSNotificationCenter();

	public static NSNotificationCenter defaultCenter() {
		return defaultCenter;
	}

	public void postNotification(String name, Object object) {
		log.info("notification posted: " + name);
	}
}
