/*
 * Entry points for feeding events and arming timeouts.
 */
package com.mellario.fsm;

import com.mellario.fsm.event.TimeoutEvent;

public interface FiniteStateMachine {
	public void acceptEvent(Object event);
	/**
	 * The returned Runnable cancels this timeout.
	 */
	public Runnable scheduleTimeout(TimeoutEvent event, long delay);
}
