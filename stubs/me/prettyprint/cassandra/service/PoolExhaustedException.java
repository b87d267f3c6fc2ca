// Stand-in for Hector 0.5's me.prettyprint.cassandra.service.PoolExhaustedException.
package me.prettyprint.cassandra.service;

public class PoolExhaustedException extends Exception {
	private static final long serialVersionUID = 1L;

	public PoolExhaustedException(String msg) {
		super(msg);
	}
}
