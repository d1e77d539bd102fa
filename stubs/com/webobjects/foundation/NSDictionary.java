package com.webobjects.foundation;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the NSDictionary class of WebObjects' Foundation framework: only the members this
 * project calls.
 */
public class NSDictionary<K, V> extends HashMap<K, V> {

	/**
	 * Mutable and accepting null here; WebObjects' NSDictionary is immutable and refuses null.
	 */
	public NSDictionary() {
	}

	public NSDictionary(Map<K, V> map) {
		super(map);
	}

	public V objectForKey(Object key) {
		return get(key);
	}

	public NSMutableDictionary<K, V> mutableClone() {
		return new NSMutableDictionary<K, V>(this);
	}
}
