/*
 * Plain record of one state change: the key and fsm it belongs to, the from and to states, the
 * event received and when it happened.
 */
package com.mellario.fsm.transformer;

import java.util.Date;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * the snapshot of a state change, filled by DefaultFSM
 */
public class BaseSnapshot {

	private String key;
	private String fsm;
	private String fromState;
	private String toState;
	private String eventRecved;
	private Date time;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getFsm() {
		return fsm;
	}

	public void setFsm(String fsm) {
		this.fsm = fsm;
	}

	public String getFromState() {
		return fromState;
	}

	public void setFromState(String fromState) {
		this.fromState = fromState;
	}

	public String getToState() {
		return toState;
	}

	public void setToState(String toState) {
		this.toState = toState;
	}

	public String getEventRecved() {
		return eventRecved;
	}

	public void setEventRecved(String eventRecved) {
		this.eventRecved = eventRecved;
	}

	public Date getTime() {
		return time;
	}

	public void setTime(Date time) {
		this.time = time;
	}

	public String toString() {
		// reflectionToString reads the fields directly, so subclass fields appear too. The output
		// looks like BaseSnapshot[key=k1,fsm=f,fromState=a,...].
		return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
	}
}
