/*
 * Binds one event name to a method on a target object. Set the event, target and method first;
 * start then registers the observer and keeps the returned canceler, which destroy runs before the
 * inherited teardown.
 */
package com.mellario.ebus.actors;

import com.mellario.ebus.EventBus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultEventActor extends AbstractEventActor {

	private static final Logger logger = LoggerFactory.getLogger(DefaultEventActor.class);

	private Object target;
	private Runnable canceler;
	private String event, method;
	
	
	public DefaultEventActor(EventBus ebus, String name) {
		super(ebus, name);
	}

	
	public String getMethod() {
		return this.method;
	}
	public void setMethod(String method) {
		this.method = method;
	}
	public Object getTarget() {
		return target;
	}

	public void setTarget(Object target) {
		this.target = target;
	}

	public void setEvent(String event) {
		// Trimmed, so spaces around a configured name don't change which event is matched; a null
		// argument throws NullPointerException.
		this.event = event.trim();
	}
	
	public String getEvent() {
		return this.event;
	}
	

	public void start() {
		canceler = registerObserver(event, target, method);
	}
	
	@Override
	public void destroy() {
		if (null != canceler) {
			try {
				canceler.run();
			} catch (Exception e) {
				logger.error("destroy:", e);
			}
			canceler = null;
		}

		super.destroy();
	}
}
