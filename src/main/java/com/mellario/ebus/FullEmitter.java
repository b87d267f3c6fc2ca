/*
 * Emitter with an extra destroy call for teardown.
 */
package com.mellario.ebus;

public interface FullEmitter extends Emitter {
	public void destroy();
}
