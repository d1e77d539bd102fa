package com.webobjects.eocontrol;

import com.webobjects.eoaccess.EOModel;
import com.webobjects.eoaccess.EOModelGroup;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the EOGenericRecord class of WebObjects' EOControl framework: an enterprise object
 * whose values, primary key "id" included, are kept by column name.
 */
public class EOGenericRecord {

	final Map<String, Object> values = new LinkedHashMap<String, Object>();
	EOEditingContext editingContext;

	public EOEditingContext editingContext() {
		return editingContext;
	}

	public Object storedValueForKey(String key) {
		return values.get(key);
	}

	public void takeStoredValueForKey(Object value, String key) {
		values.put(key, value);
	}

	/** The entity of a loaded model whose class is this object's class. */
	String entityName() {
		for (EOModel model : EOModelGroup.defaultGroup().models())
			for (Map.Entry<String, String> entity : model.entityClassNames().entrySet())
				if (entity.getValue().equals(getClass().getName()))
					return entity.getKey();
		throw new IllegalStateException("no loaded model has an entity of class " + getClass().getName());
	}
}
