package com.webobjects.appserver;

import com.webobjects.foundation.NSArray;

import java.net.URL;

/**
 * Stand-in for the WOResourceManager class of WebObjects' application server: resources are looked
 * up on the classpath, whatever the framework and languages asked for.
 */
public class WOResourceManager {

	/** The resource's URL, or null when there is none. */
	public URL pathURLForResourceNamed(String name, String frameworkName, NSArray<String> languages) {
		return getClass().getClassLoader().getResource(name);
	}
}
