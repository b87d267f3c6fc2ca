// Stand-in for Hector 0.5's me.prettyprint.cassandra.service.CassandraClient: gives a Keyspace by name.
package me.prettyprint.cassandra.service;

public class CassandraClient {
	private final CassandraClientPool pool;
	private final String urlPort;
	volatile boolean released;

	CassandraClient(CassandraClientPool pool, String urlPort) {
		this.pool = pool;
		this.urlPort = urlPort;
	}

	public Keyspace getKeyspace(String name) {
		if (name == null)
			throw new IllegalArgumentException("keyspace name is null");
		if (released)
			throw new IllegalStateException("client was released");
		// Any name gets an in-memory store here, while Hector's client asks the Cassandra server.
		return new Keyspace(this, pool.store(urlPort, name));
	}
}
