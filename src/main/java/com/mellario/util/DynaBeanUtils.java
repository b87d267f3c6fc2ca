package com.mellario.util;

import java.util.Map;

import org.apache.commons.beanutils.LazyDynaBean;
import org.apache.commons.beanutils.PropertyUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DynaBeanUtils {

	private static final Logger logger = LoggerFactory.getLogger(DynaBeanUtils.class);

	/**
	 * a LazyDynaBean holding the bean's properties, on which any further
	 * property can be set; the bean itself when it is one already
	 */
	public static LazyDynaBean wrapLazyDynaBean(Object bean) {
		// Returned as is, not copied.
		if (bean instanceof LazyDynaBean) {
			return (LazyDynaBean) bean;
		}
		LazyDynaBean lazy = new LazyDynaBean();
		try {
			for (Map.Entry<String, Object> entry : PropertyUtils.describe(bean).entrySet()) {
				// Skips the "class" entry from getClass. Values are shared, not copied.
				if (!"class".equals(entry.getKey())) {
					lazy.set(entry.getKey(), entry.getValue());
				}
			}
		} catch (Exception e) {
			logger.error("wrapLazyDynaBean:", e);
			throw new IllegalArgumentException(e);
		}
		return lazy;
	}
}
