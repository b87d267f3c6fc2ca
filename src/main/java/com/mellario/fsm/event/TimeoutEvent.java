package com.mellario.fsm.event;

/**
 * an event carrying a stamp, used to check timeouts against the stamp
 * kept in the FSM context
 */

public interface TimeoutEvent {
	int getStamp();

	/**
	 * The stamp stored here is what getStamp returns for the timeout check.
	 */
	void setStamp(int stamp);
}
