// Stand-in for Hector 0.5's me.prettyprint.cassandra.service.CassandraClientPoolFactory: one shared in-memory pool.
package me.prettyprint.cassandra.service;

public enum CassandraClientPoolFactory {
	INSTANCE;

	private final CassandraClientPool pool = new CassandraClientPool();

	public CassandraClientPool get() {
		return pool;
	}
}
