/*
 * When started, registers one observer for each entry of an event-name-to-closure map and keeps
 * every returned canceler. destroy then runs each canceler before the inherited teardown.
 */
package com.mellario.ebus.actors;

import com.mellario.ebus.EventBus;
import com.mellario.util.ClosureEx;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MultiEventActor extends AbstractEventActor {

	private static final Logger logger = LoggerFactory.getLogger(MultiEventActor.class);

	private List<Runnable> dtors = new ArrayList<Runnable>();
	private Map<String, ClosureEx> closures = new HashMap<String, ClosureEx>();
	

	public Map<String, ClosureEx> getClosures() {
		return Collections.unmodifiableMap(closures);
	}

	public void setClosures(Map<String, ClosureEx> closures) {
		// Replaces rather than merges, and skips null closures, so start never registers one.
		this.closures.clear();
		
		for (Map.Entry<String, ClosureEx> entry: closures.entrySet()) {
			if (null != entry.getValue()) {
				this.closures.put(entry.getKey(), entry.getValue());
			}
		}
	}
	
	public MultiEventActor(EventBus ebus, String name) {
		super(ebus, name);

	}

	public void start() {
		// HashMap iteration order is unspecified, so observers register in no fixed order.
		for (Map.Entry<String, ClosureEx> entry: this.closures.entrySet()) {
			String event = entry.getKey();
			this.dtors.add(this.registerObserver(event, entry.getValue()));
		}
	}
	
	@Override
	public void destroy() {

		for (Runnable canceler: dtors) {
			// Each canceler runs in its own try, so one failure is logged and the rest still run.
			try {
				canceler.run();
			} catch (Exception e) {
				logger.error("destroy:", e);
			}
		}
		dtors.clear();

		super.destroy();
	}


}
