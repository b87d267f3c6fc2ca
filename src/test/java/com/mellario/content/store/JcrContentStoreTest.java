/*
 * Tests JcrContentStore on node "store", which is created under the root of the JcrServer rule's
 * repository. Storing equal bytes gives the same key, fetch returns the bytes, and getKeys lists
 * the key. An unknown key yields null and false. After destroy the stored key is gone.
 */
package com.mellario.content.store;

import static org.junit.Assert.*;

import com.mellario.jcr.JcrServer;
import java.util.List;
import org.junit.*;

public class JcrContentStoreTest {
	@ClassRule
	public static JcrServer j = new JcrServer();

	@Test
	public void storesUnderTheKeyTillDestroy() throws Exception {
		j.admin.getRootNode().addNode("store");
		j.admin.save();
		JcrContentStore s = j.conf(new JcrContentStore(), "store");
		s.start();
		byte[] x = "x".getBytes();
		String key = s.store(x);
		assertEquals("9dd4e461268c8034f5c8564e155c67a6", key);
		assertEquals(key, s.store(x));
		assertArrayEquals(x, s.fetch(key));
		assertTrue(s.contains(key));
		assertEquals(List.of(key), s.getKeys());
		assertNull(s.fetch("y"));
		assertFalse(s.contains("y"));
		s.destroy();
		assertFalse(s.contains(key));
	}
}
