package com.webobjects.eoaccess;

import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the EOModelGroup class of WebObjects' EOAccess framework: loads NAME.eomodeld from
 * the classpath on first use and keeps it, with the changes made to it, for the whole run.
 */
public class EOModelGroup {

	private static final EOModelGroup defaultGroup = new EOModelGroup();
	private final Map<String, EOModel> models = new LinkedHashMap<String, EOModel>();

	public static EOModelGroup defaultGroup() {
		return defaultGroup;
	}

	/** The model, or null when the classpath holds no NAME.eomodeld/index.eomodeld. */
	public synchronized EOModel modelNamed(String name) {
		if (!models.containsKey(name)) {
			InputStream in = getClass().getClassLoader().getResourceAsStream(name + ".eomodeld/index.eomodeld");
			if (in == null)
				return null;
			try (in) {
				models.put(name, new EOModel(new PropertyList(new String(in.readAllBytes(), StandardCharsets.UTF_8)).dictionary()));
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		return models.get(name);
	}

	/** The models loaded so far. */
	public synchronized Collection<EOModel> models() {
		return models.values();
	}

	/** Reads the model file's property-list format: { key = value; }, ( a, b ), "text" and words. */
	private static class PropertyList {
		private final String text;
		private int at;

		PropertyList(String text) {
			this.text = text;
		}

		@SuppressWarnings("unchecked")
		NSDictionary<String, Object> dictionary() {
			return (NSDictionary<String, Object>) value();
		}

		private Object value() {
			char c = next();
			if (c == '{') {
				NSDictionary<String, Object> dictionary = new NSDictionary<String, Object>();
				while (next() != '}') {
					at--;
					String key = (String) value();
					expect('=');
					dictionary.put(key, value());
					expect(';');
				}
				return dictionary;
			}
			if (c == '(') {
				NSArray<Object> array = new NSArray<Object>();
				while (next() != ')') {
					at--;
					array.add(value());
					if (next() != ',')
						at--;
				}
				return array;
			}
			StringBuilder s = new StringBuilder();
			if (c == '"') {
				while ((c = text.charAt(at++)) != '"')
					s.append(c == '\\' ? text.charAt(at++) : c);
				return s.toString();
			}
			at--;
			while (at < text.length() && "{}()=;,\" \t\r\n".indexOf(text.charAt(at)) < 0)
				s.append(text.charAt(at++));
			return s.toString();
		}

		/** The next character that is not white space, consumed. */
		private char next() {
			while (Character.isWhitespace(text.charAt(at)))
				at++;
			return text.charAt(at++);
		}

		private void expect(char c) {
			if (next() != c)
				throw new IllegalArgumentException("'" + c + "' expected at " + (at - 1));
		}
	}
}
