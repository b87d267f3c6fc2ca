/*
 * Unit lifecycle: init with an event bus returns a context that destroy takes.
 */
package com.mellario.ebus.unit;

import com.mellario.ebus.EventBus;

public interface EventUnit {
	public Object init(EventBus eventBus);
	public void destroy(Object ctx);
	public String getDescription();
}
