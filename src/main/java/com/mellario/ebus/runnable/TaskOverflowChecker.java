/*
 * Runnable holding an event bus, a task limit (default 1000) and a monitoring interval (default
 * 1000); run itself only writes a debug log line.
 */
package com.mellario.ebus.runnable;

import com.mellario.ebus.EventBus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskOverflowChecker implements Runnable {

	private static final Logger logger = LoggerFactory.getLogger(TaskOverflowChecker.class);

	
	private EventBus eventBus;
	private int taskLimit = 1000; // 任务上限
	private long timeout = 1000; // 监控间隔

	@Override
	public void run() {
		if (logger.isDebugEnabled()) {
			logger.debug("endter check overflow");
		}
		
	}

	public EventBus getEventBus() {
		return eventBus;
	}

	public void setEventBus(EventBus eventBus) {
		this.eventBus = eventBus;
	}

	public int getTaskLimit() {
		return taskLimit;
	}

	public void setTaskLimit(int taskLimit) {
		this.taskLimit = taskLimit;
	}

	public long getTimeout() {
		return timeout;
	}

	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}

	
	

}
