/*
 * Creates the context for an event whose key has none yet.
 */
package com.mellario.fsm;

public interface FSMContextFactory {
	/**
	 * Returning null makes the machine drop the event.
	 */
	public MutableFSMContext createFSMContext(FiniteStateMachine fsm, Object event);
}
