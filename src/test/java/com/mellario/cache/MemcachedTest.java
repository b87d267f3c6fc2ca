/*
 * Tests MemcachedServiceImpl's read-through caching against a real memcached process that is
 * started once for the class on a free loopback port. The server address is published in the
 * system property "memcached.servers" before any test builds a client. CountingSource counts how
 * often the service asks it for its value, which is how each test tells a cache hit from a miss.
 * The last test covers TokyotyrantContentStore on the client pool "tt", which keys content by
 * ContentStoreUtils.content2key.
 */
package com.mellario.cache;

import static org.junit.Assert.*;

import com.danga.MemCached.MemCachedClient;
import com.mellario.content.store.ContentStoreUtils;
import com.mellario.content.store.TokyotyrantContentStore;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** against a real memcached, started on a free loopback port */
public class MemcachedTest {
	private static Process memcached;

	@BeforeClass
	public static void startMemcached() throws Exception {
		int port;
		// Binding port 0 and closing it picks a free port for memcached to listen on.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		memcached = new ProcessBuilder("memcached", "-l", "127.0.0.1", "-p", "" + port, "-u", "root").inheritIO().start();
		System.setProperty("memcached.servers", "127.0.0.1:" + port);
		// Retries the connect 100 ms apart until memcached accepts; attempts 0 to 51 are tried
		// (about 5 s), and the 52nd failure is rethrown so the class fails instead of looping
		// forever.
		for (int i = 0; ; i++) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				return;
			} catch (Exception e) {
				if (i > 50) throw e;
				Thread.sleep(100);
			}
		}
	}

	@AfterClass
	public static void stopMemcached() {
		memcached.destroy();
	}

	static class CountingSource implements CacheSource {
		/**
		 * A random UUID per source keeps tests from reading each other's values from the shared
		 * server.
		 */
		final String key = CacheUtils.genCacheKey("TEST", UUID.randomUUID());
		final AtomicInteger asked = new AtomicInteger();
		final Object value;

		CountingSource(Object value) {
			this.value = value;
		}

		public Object getValue() {
			asked.incrementAndGet();
			return value;
		}

		public String getKey() {
			return key;
		}
	}

	/**
	 * A fresh service and client per call; the cached value lives in memcached, so a second fresh
	 * service still gets a hit.
	 */
	private MemcachedServiceImpl service() {
		MemcachedServiceImpl service = new MemcachedServiceImpl();
		service.setMemcachedClient(new MemCachedClient());
		return service;
	}

	@Test
	public void cachesTheSourceValue() {
		CountingSource source = new CountingSource("v1");
		assertEquals("v1", service().getCacheable(source));
		assertEquals("v1", service().getCacheable(source));
		// One ask across two calls proves the second value came from the cache.
		assertEquals(1, source.asked.get());
	}

	@Test
	public void nullValueIsNotStored() {
		CountingSource source = new CountingSource(null);
		assertNull(service().getCacheable(source));
		assertNull(service().getCacheable(source));
		// A null value is not stored, so every call goes back to the source.
		assertEquals(2, source.asked.get());
	}

	@Test
	public void expiredValueIsAskedAgain() throws Exception {
		CountingSource source = new CountingSource("v2");
		MemcachedServiceImpl service = service();
		assertEquals("v2", service.getCacheable(source, 1000));
		assertEquals("v2", service.getCacheable(source, 1000));
		assertEquals(1, source.asked.get());
		// The 2.5 s sleep is meant to outlast the expiry argument 1000 passed above, so the third
		// call must miss and ask again.
		Thread.sleep(2500);
		assertEquals("v2", service.getCacheable(source, 1000));
		assertEquals(2, source.asked.get());
	}

	@Test
	public void cacheKeyJoinsTypeAndKeys() {
		// Parts are joined with "-" and a null key renders as "(null)": "MESSAGE", 7 and null give
		// "MESSAGE-7-(null)".
		assertEquals("MESSAGE-7-(null)", CacheUtils.genCacheKey("MESSAGE", 7, null));
	}

	@Test
	public void tokyotyrantStoreKeepsContentByKey() {
		TokyotyrantContentStore store = new TokyotyrantContentStore("tt");
		byte[] content = UUID.randomUUID().toString().getBytes();
		String key = store.store(content);
		assertEquals(ContentStoreUtils.content2key(content), key);
		assertTrue(store.contains(key));
		assertArrayEquals(content, store.fetch(key));
		// Storing equal bytes again, even as a separate copy, returns the same key.
		assertEquals(key, store.store(content.clone()));

		byte[] other = UUID.randomUUID().toString().getBytes();
		// Puts different bytes under other's key by hand, so store must refuse the clash and
		// return null.
		new MemCachedClient("tt").set(ContentStoreUtils.content2key(other), "something else".getBytes());
		assertNull(store.store(other));
	}
}
