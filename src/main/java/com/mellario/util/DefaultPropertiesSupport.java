/*
 * Map-backed property holder whose accessors all synchronize on the instance. getProperties
 * returns a copy, so callers can iterate without holding the lock. clone gives the copy its own
 * map, so later sets on either side stay separate, though the values themselves are shared.
 */
package com.mellario.util;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * a plain properties container, kept in a map
 */
public class DefaultPropertiesSupport implements MutablePropertyable, Cloneable {

	private Map<String, Object> properties = new HashMap<String, Object>();

	public synchronized Object getProperty(String name) {
		return properties.get(name);
	}

	public synchronized Map<String, Object> getProperties() {
		return new HashMap<String, Object>(properties);
	}

	public synchronized void setProperty(String name, Object value) {
		properties.put(name, value);
	}

	public synchronized void setProperties(Map<String, Object> values) {
		// putAll merges the values, keeping any other existing keys and overwriting matching ones.
		// Null keys and values are accepted by HashMap.
		properties.putAll(values);
	}

	@Override
	public synchronized DefaultPropertiesSupport clone() {
		try {
			DefaultPropertiesSupport o = (DefaultPropertiesSupport) super.clone();
			// super.clone copies only the map reference. Replacing it here stops the clone and the
			// original from sharing one map.
			o.properties = new HashMap<String, Object>(properties);
			return o;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	public String toString() {
		// toString is not synchronized itself, but it goes through the locked getProperties copy.
		return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
				.append("properties", getProperties()).toString();
	}
}
