/*
 * Maps a bean to a path by reading the configured properties through BeanUtils, joining their
 * string values with ":" into a key, and looking that key up in the table that addRow fills. For
 * example, names [type, lang] on a bean with type "news" and lang "en" give the key "news:en". A
 * key with no row, or any failure while reading a property, yields null.
 */
package com.mellario.content.transformer;

import com.mellario.content.Bean2PathTransformer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.BeanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultBean2PathTransformer implements Bean2PathTransformer {
	private static final Logger logger = LoggerFactory
			.getLogger(DefaultBean2PathTransformer.class);

	private Map<String, String> table = new HashMap<String, String>();

	public List<String> propertyNames = new ArrayList<String>();

	public void clearTable() {
		table.clear();
	}

	public void addRow(String key, String path) {
		table.put(key, path);
	}

	public void setPropertyNames(List<String> propertyNames) {
		// The names are copied into the existing list, so later changes to the caller's list have
		// no effect here.
		this.propertyNames.clear();
		this.propertyNames.addAll(propertyNames);
	}

	public String transform(Object from) {
		try {
			String key = "";
			String split = "";
			for (String name : propertyNames) {
				// The separator starts empty and becomes ":" after the first value, so no leading
				// colon is produced; the property order decides the key, so [lang, type] would
				// give "en:news" instead.
				key += split + BeanUtils.getProperty(from, name);
				split = ":";
			}
			String path = table.get(key);
			if (logger.isDebugEnabled()) {
				logger.debug("transform : " + from + "-> key is '" + key
						+ "', and path is [" + path + "]");
			}
			return path;
		} catch (Exception e) {
			logger.error("transform:", e);
		}
		return null;
	}

}
