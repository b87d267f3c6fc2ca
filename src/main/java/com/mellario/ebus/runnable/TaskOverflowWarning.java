/*
 * Heartbeat Runnable for a described actor: meant to be run repeatedly, it logs an info line
 * saying the actor is active at most once per selfCheckTimeout milliseconds.
 */
package com.mellario.ebus.runnable;

import com.mellario.ebus.EventBus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskOverflowWarning implements Runnable {

	private static final Logger logger = LoggerFactory.getLogger(TaskOverflowWarning.class);

	private int taskWarnThreshold = 500;
	private long selfCheckTimeout = 60000; // 60s
	private EventBus eventBus;
	/**
	 * Starting at 0 makes the first run always log, since any current time minus 0 exceeds the
	 * 60000 ms default.
	 */
	private long lastCheckTime = 0;
	private String description;
	
	

	public TaskOverflowWarning(String desc) {
		this.description = desc;
	}

	public EventBus getEventBus() {
		return eventBus;
	}

	public void setEventBus(EventBus eventBus) {
		this.eventBus = eventBus;
	}

	public int getTaskWarnThreshold() {
		return taskWarnThreshold;
	}

	public void setTaskWarnThreshold(int taskWarnThreshold) {
		this.taskWarnThreshold = taskWarnThreshold;
	}

	public long getSelfCheckTimeout() {
		return selfCheckTimeout;
	}

	public void setSelfCheckTimeout(long selfCheckTimeout) {
		this.selfCheckTimeout = selfCheckTimeout;
	}


	@Override
	public void run() {
		try {
			long now = System.currentTimeMillis();
			// Example with the 60000 default: logs at 100000, skips at 130000, logs again at
			// 160000.
			if (now - this.lastCheckTime >= this.selfCheckTimeout) {
				this.lastCheckTime = now;
				if (logger.isInfoEnabled()) {
					logger.info("actor [" + this.description + "] active.");
				}
			}
		} catch (Exception e) {
			logger.error("run:", e);
		}
		
	}


}
