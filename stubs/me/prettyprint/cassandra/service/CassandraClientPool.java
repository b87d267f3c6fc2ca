// Stand-in for Hector 0.5's me.prettyprint.cassandra.service.CassandraClientPool. No network: lends in-memory
// clients ("host:port"), at most MAX_ACTIVE at a time; keeps one data store per host:port + keyspace name.
package me.prettyprint.cassandra.service;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.cassandra.service.Column;

public class CassandraClientPool {
	public static final int MAX_ACTIVE = 50;
	private final Set<CassandraClient> active = new HashSet<CassandraClient>();
	private final Map<String, Map<List<String>, Column>> stores = new HashMap<String, Map<List<String>, Column>>();

	public synchronized CassandraClient borrowClient(String urlPort) throws PoolExhaustedException {
		if (urlPort == null || urlPort.indexOf(':') < 1)
			throw new IllegalArgumentException("expected host:port, got " + urlPort);
		if (active.size() >= MAX_ACTIVE)
			throw new PoolExhaustedException("all " + MAX_ACTIVE + " clients are borrowed");
		CassandraClient c = new CassandraClient(this, urlPort);
		active.add(c);
		return c;
	}

	/**
	 * Released clients are never lent again here, and each borrowClient makes a new one, while
	 * Hector reuses pooled connections.
	 */
	public synchronized void releaseKeyspace(Keyspace ks) {
		ks.client.released = true;
		active.remove(ks.client);
	}

	synchronized Map<List<String>, Column> store(String urlPort, String keyspace) {
		String id = urlPort + "/" + keyspace;
		Map<List<String>, Column> s = stores.get(id);
		if (s == null) {
			s = new HashMap<List<String>, Column>();
			stores.put(id, s);
		}
		return s;
	}
}
