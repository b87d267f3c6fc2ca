package com.mellario.fsm.event;

import com.mellario.util.MutableIdentifyable;

import java.util.UUID;

/**
 * The stamp starts at 0 until setStamp is called.
 */
public class UUIDTimeoutEvent implements MutableIdentifyable, TimeoutEvent {

	private UUID id;
	private int stamp = 0;

	public UUIDTimeoutEvent(UUID id) {
		setIdentification(id);
	}

	/**
	 * we ensure that id will not be modified. return a copy of it
	 */
	@Override
	public UUID getIdentification() {
		return UUID.fromString(id.toString());
	}

	@Override
	public void setIdentification(UUID id) {
		// Stores its own UUID parsed from the argument's text; a null id throws
		// NullPointerException, also from the constructor.
		this.id = UUID.fromString(id.toString());
	}

	@Override
	public int getStamp() {
		return stamp;
	}

	@Override
	public void setStamp(int stamp) {
		this.stamp = stamp;
	}

}
