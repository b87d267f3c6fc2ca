// Stand-in for java_memcached's com.danga.MemCached.MemCachedClient (no registry serves it).
// Hands on to spymemcached. Servers for pool P come from system property "memcached.servers.P",
// else "memcached.servers", else "127.0.0.1:11211" (list: "host:port host:port" or comma separated).
// Calls wait for the server's answer; on failure they return null/false as the original did.
package com.danga.MemCached;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.spy.memcached.AddrUtil;
import net.spy.memcached.ConnectionFactoryBuilder;
import net.spy.memcached.DefaultConnectionFactory;
import net.spy.memcached.MemcachedClient;
import net.spy.memcached.transcoders.SerializingTranscoder;

public class MemCachedClient {
	private static final Logger LOG = Logger.getLogger(MemCachedClient.class.getName());
	private static final Map<String, MemcachedClient> CLIENTS = new HashMap<String, MemcachedClient>();
	private static final long THIRTY_DAYS_MS = 30L * 24 * 3600 * 1000;
	private final MemcachedClient client;
	private final SerializingTranscoder tc = new SerializingTranscoder();

	public MemCachedClient() {
		this("default");
	}

	public MemCachedClient(String poolName) {
		String servers = System.getProperty("memcached.servers", "127.0.0.1:11211");
		if (poolName != null)
			servers = System.getProperty("memcached.servers." + poolName, servers);
		client = connect(servers.trim());
	}

	private static synchronized MemcachedClient connect(String servers) {
		MemcachedClient c = CLIENTS.get(servers);
		if (c == null) {
			try {
				c = new MemcachedClient(new ConnectionFactoryBuilder().setDaemon(true).build(), AddrUtil.getAddresses(servers));
			} catch (IOException e) {
				throw new IllegalStateException("cannot connect to memcached " + servers, e);
			}
			CLIENTS.put(servers, c);
		}
		return c;
	}

	public void setCompressEnable(boolean enable) {
		tc.setCompressionThreshold(enable ? SerializingTranscoder.DEFAULT_COMPRESSION_THRESHOLD : Integer.MAX_VALUE);
	}

	public Object get(String key) {
		try {
			return client.get(key, tc);
		} catch (RuntimeException e) {
			LOG.log(Level.WARNING, "get " + key, e);
			return null;
		}
	}

	public boolean keyExists(String key) {
		return get(key) != null;
	}

	public boolean set(String key, Object value) {
		return set(key, value, null);
	}

	public boolean set(String key, Object value, Date expiry) {
		try {
			return done(client.set(key, seconds(expiry), value, tc), key);
		} catch (RuntimeException e) {
			LOG.log(Level.WARNING, "set " + key, e);
			return false;
		}
	}

	public boolean add(String key, Object value) {
		try {
			return done(client.add(key, 0, value, tc), key);
		} catch (RuntimeException e) {
			LOG.log(Level.WARNING, "add " + key, e);
			return false;
		}
	}

	private static boolean done(Future<Boolean> f, String key) {
		try {
			return Boolean.TRUE.equals(f.get(DefaultConnectionFactory.DEFAULT_OPERATION_TIMEOUT, TimeUnit.MILLISECONDS));
		} catch (Exception e) {
			f.cancel(true);
			LOG.log(Level.WARNING, "store " + key, e);
			return false;
		}
	}

	/** null/0: never; up to 30 days: a duration; later: a point in time (past: expire at once). */
	static int seconds(Date expiry) {
		long ms = expiry == null ? 0 : expiry.getTime();
		if (ms <= 0)
			return 0;
		if (ms <= THIRTY_DAYS_MS)
			return (int) ((ms + 999) / 1000);
		long left = ms - System.currentTimeMillis();
		if (left <= 0)
			return -1;
		return (int) (left <= THIRTY_DAYS_MS ? (left + 999) / 1000 : ms / 1000);
	}
}
