// Stand-in for Hector 0.5's me.prettyprint.cassandra.service.Keyspace: keeps batchInsert writes in memory
// (shared by all Keyspaces of the same host:port and name; newer timestamp wins). Read back with get(...).
package me.prettyprint.cassandra.service;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import me.prettyprint.cassandra.utils.StringUtils;

import org.apache.cassandra.service.Column;
import org.apache.cassandra.service.SuperColumn;

public class Keyspace {
	final CassandraClient client;
	private final Map<List<String>, Column> store;

	Keyspace(CassandraClient client, Map<List<String>, Column> store) {
		this.client = client;
		this.store = store;
	}

	public void batchInsert(String key, Map<String, List<Column>> columns, Map<String, List<SuperColumn>> superColumns) {
		if (key == null)
			throw new IllegalArgumentException("key is null");
		if (client.released)
			throw new IllegalStateException("keyspace was released");
		synchronized (store) {
			if (columns != null)
				for (Map.Entry<String, List<Column>> e : columns.entrySet())
					put(e.getKey(), key, null, e.getValue());
			if (superColumns != null)
				for (Map.Entry<String, List<SuperColumn>> e : superColumns.entrySet())
					for (SuperColumn sc : e.getValue())
						put(e.getKey(), key, StringUtils.string(sc.name), sc.columns);
		}
	}

	private void put(String cf, String key, String superColumn, List<Column> columns) {
		for (Column c : columns) {
			List<String> id = Arrays.asList(cf, key, superColumn, StringUtils.string(c.name));
			Column old = store.get(id);
			if (old == null || old.timestamp <= c.timestamp)
				store.put(id, c);
		}
	}

	/** Stand-in only: the stored value (UTF-8) or null; superColumn is null for plain columns. */
	public String get(String columnFamily, String key, String superColumn, String column) {
		synchronized (store) {
			Column c = store.get(Arrays.asList(columnFamily, key, superColumn, column));
			return c == null ? null : StringUtils.string(c.value);
		}
	}
}
