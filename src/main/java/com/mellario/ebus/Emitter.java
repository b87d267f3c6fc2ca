/*
 * Callback that takes a variable list of arguments to emit.
 */
package com.mellario.ebus;

public interface Emitter {
	void emit(Object ... args);
}
