package com.webobjects.appserver;

/**
 * Stand-in for the WOApplication class of WebObjects' application server: the application object
 * that was created last, and its resource manager.
 */
public class WOApplication {

	private static WOApplication application;
	private final WOResourceManager resourceManager = new WOResourceManager();

	public WOApplication() {
		application = this;
	}

	public static WOApplication application() {
		return application;
	}

	public WOResourceManager resourceManager() {
		return resourceManager;
	}
}
