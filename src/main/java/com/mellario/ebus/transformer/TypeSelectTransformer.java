/*
 * Dispatches each input to the Transformer registered for its exact runtime class and returns that
 * result, or null.
 */
package com.mellario.ebus.transformer;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections.Transformer;

public class TypeSelectTransformer implements Transformer {

	private Map<Class<?>, Transformer> typeRouter = new HashMap<Class<?>, Transformer>();

	public Map<Class<?>, Transformer> getTypeRouter() {
		return Collections.unmodifiableMap(this.typeRouter);
	}

	public void setTypeRouter(Map<Class<?>, Transformer> typeRouter) {
		// Replaces any earlier routes; entries with null transformers are dropped.
		this.typeRouter.clear();
		for (Map.Entry<Class<?>, Transformer> entry: typeRouter.entrySet()) {
			if (null != entry.getValue()) {
				this.typeRouter.put(entry.getKey(), entry.getValue());
			}
		}
	}
	
	@Override
	public Object transform(Object input) {
		if (null == input) {
			return null;
		}
		
		// Exact-class lookup: a mapping for Number does not match an Integer input, which yields
		// null.
		Transformer transformer = this.typeRouter.get(input.getClass());
		if (null == transformer) {
			return null;
		}
		
		return transformer.transform(input);
	}

}
