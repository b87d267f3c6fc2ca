/*
 * Tests that TypeSelectTransformer passes the input to the transformer registered for its class
 * and returns that result. It returns null when the registered transformer is null or when the
 * input itself is null.
 */
package com.mellario.ebus.transformer;

import static org.junit.Assert.*;

import java.util.*;
import org.apache.commons.collections.Transformer;
import org.junit.Test;

public class TypeSelectTransformerTest {
	@Test
	public void routesByClassElseNull() {
		Map<Class<?>, Transformer> router = new HashMap<>();
		router.put(String.class, in -> "s" + in);
		router.put(Integer.class, null);
		TypeSelectTransformer t = new TypeSelectTransformer();
		t.setTypeRouter(router);
		assertEquals("sx", t.transform("x"));
		assertNull(t.transform(1));
		assertNull(t.transform(null));
	}
}
