package com.webobjects.eoaccess;

import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the EOModel class of WebObjects' EOAccess framework: a model's connection
 * dictionary and the class of each of its entities, read from its index.eomodeld.
 */
public class EOModel {

	private NSDictionary<String, Object> connectionDictionary;
	private final Map<String, String> entityClassNames = new HashMap<String, String>();

	@SuppressWarnings("unchecked")
	EOModel(NSDictionary<String, Object> plist) {
		connectionDictionary = (NSDictionary<String, Object>) plist.objectForKey("connectionDictionary");
		for (Object entity : (NSArray<Object>) plist.getOrDefault("entities", new NSArray<Object>())) {
			NSDictionary<String, Object> e = (NSDictionary<String, Object>) entity;
			entityClassNames.put((String) e.objectForKey("name"), (String) e.objectForKey("className"));
		}
	}

	public NSDictionary<String, Object> connectionDictionary() {
		return connectionDictionary;
	}

	public void setConnectionDictionary(NSDictionary<String, Object> connectionDictionary) {
		this.connectionDictionary = connectionDictionary;
	}

	/** Entity name to class name, for the editing context. */
	public Map<String, String> entityClassNames() {
		return entityClassNames;
	}
}
