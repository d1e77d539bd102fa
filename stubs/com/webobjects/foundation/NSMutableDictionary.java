package com.webobjects.foundation;

import java.util.Map;

/**
 * Stand-in for the NSMutableDictionary class of WebObjects' Foundation framework: only the members
 * this project calls.
 */
public class NSMutableDictionary<K, V> extends NSDictionary<K, V> {

	public NSMutableDictionary(Map<K, V> map) {
		super(map);
	}

	/**
	 * A null object is stored here; WebObjects throws instead.
	 */
	public void setObjectForKey(V object, K key) {
		put(key, object);
	}

	public NSDictionary<K, V> immutableClone() {
		return new NSDictionary<K, V>(this);
	}
}
