package com.mellario.util;

public class PropertyableUtils {

	/**
	 * copy the named properties of one container to another
	 */
	public static void copyProperties(Propertyable from, MutablePropertyable to, String[] names) {
		// Each name is set with whatever from returns, null included, so a missing property
		// overwrites the target's value.
		for (String name : names) {
			to.setProperty(name, from.getProperty(name));
		}
	}
}
