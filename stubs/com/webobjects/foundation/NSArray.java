package com.webobjects.foundation;

import java.util.ArrayList;

/**
 * Stand-in for the NSArray class of WebObjects' Foundation framework: only the members this
 * project calls.
 */
public class NSArray<E> extends ArrayList<E> {

	/**
	 * This one is mutable, while WebObjects' NSArray refuses add.
	 */
	public NSArray() {
	}

	public NSArray(E object) {
		add(object);
	}

	public int count() {
		return size();
	}

	public E objectAtIndex(int index) {
		return get(index);
	}
}
