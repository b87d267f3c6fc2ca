package com.mellario.fsm.transformer;

import com.mellario.util.Identifyable;

import org.apache.commons.collections.Transformer;

/**
 * a transformer which returns the identification of an 'Identifyable' event,
 * or null for any other input
 * 
 * 
 * @see Identifyable
 */

public class UUIDTransformer implements Transformer {

	@Override
	public Object transform(Object input) {
		// instanceof is false for null, so a null input also returns null.
		if (input instanceof Identifyable) {
			return ((Identifyable) input).getIdentification();
		}
		return null;
	}

}
