/*
 * Resolves a request bean to content in two stages: bean2path maps the bean to a path, then
 * path2content maps that path to a content object. Both collaborators must be set through the
 * setters before transform is called.
 */
package com.mellario.content.transformer;

import com.mellario.content.Bean2PathTransformer;
import com.mellario.content.Path2ContentTransformer;
import com.mellario.util.Transformer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultBean2ContentTransformer implements
		Transformer<Object, Object> {
	private static final Logger logger = LoggerFactory
			.getLogger(DefaultBean2ContentTransformer.class);

	private Bean2PathTransformer bean2path;

	private Path2ContentTransformer path2content;

	public Object transform(Object requestBean) {
		String path = bean2path.transform(requestBean);
		// A null path ends the lookup here. Otherwise the result is whatever path2content returns,
		// which can itself be null for an unknown path.
		if (null != path) {
			if (logger.isDebugEnabled()) {
				logger.debug("transform: " + requestBean + "->" + path);
			}
			return path2content.transform(path);
		} else {
			if (logger.isDebugEnabled()) {
				logger.debug("transform: can't found path for " + requestBean);
			}
			return null;
		}
	}

	public Bean2PathTransformer getBean2path() {
		return bean2path;
	}

	public void setBean2path(Bean2PathTransformer bean2path) {
		this.bean2path = bean2path;
	}

	public Path2ContentTransformer getPath2content() {
		return path2content;
	}

	public void setPath2content(Path2ContentTransformer path2content) {
		this.path2content = path2content;
	}
}
