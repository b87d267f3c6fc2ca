/*
 * Keeps an in-memory map from path to Content. addContent inserts or replaces the entry for a
 * path, and clearContents empties the map. transform is a plain lookup that returns null for an
 * unknown path.
 */
package com.mellario.content.transformer;

import com.mellario.content.Content;
import com.mellario.content.Path2ContentTransformer;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultPath2ContentTransformer implements
		Path2ContentTransformer {
	private static final Logger logger = LoggerFactory
			.getLogger(DefaultPath2ContentTransformer.class);

	private Map<String, Content> contents = new HashMap<String, Content>();

	public void clearContents() {
		contents.clear();
	}

	public void addContent(String path, Content content) {
		contents.put(path, content);
		if (logger.isDebugEnabled()) {
			logger.debug("addContent: " + path+ "->" + content);
		}
	}

	public Object transform(String path) {
		return contents.get(path);
	}

}
