// Stand-in for Cassandra 0.5's Thrift type org.apache.cassandra.service.Column (name, value, timestamp).
package org.apache.cassandra.service;

public class Column {
	public byte[] name;
	public byte[] value;
	public long timestamp;

	public Column() {
	}

	public Column(byte[] name, byte[] value, long timestamp) {
		this.name = name;
		this.value = value;
		this.timestamp = timestamp;
	}
}
