// Stand-in for Cassandra 0.5's Thrift type org.apache.cassandra.service.SuperColumn (a named list of columns).
package org.apache.cassandra.service;

import java.util.List;

public class SuperColumn {
	public byte[] name;
	public List<Column> columns;

	public void setName(byte[] name) {
		this.name = name;
	}

	public void setColumns(List<Column> columns) {
		this.columns = columns;
	}
}
