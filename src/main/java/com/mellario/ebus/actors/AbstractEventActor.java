package com.mellario.ebus.actors;

import com.mellario.ebus.EventBus;
import com.mellario.util.ClosureEx;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * an actor runs its observers on its own single thread, named after it
 */
public abstract class AbstractEventActor {

	private EventBus eventBus;
	private ExecutorService executor;

	public AbstractEventActor(EventBus eventBus, final String name) {
		this.eventBus = eventBus;
		this.executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, name);
				t.setDaemon(true);
				return t;
			}
		});
	}

	public EventBus getEventBus() {
		return eventBus;
	}

	public Runnable registerObserver(String event, Object target, String method) {
		return eventBus.registerObserver(executor, event, target, method);
	}

	public Runnable registerObserver(String event, ClosureEx closure) {
		return eventBus.registerObserver(executor, event, closure);
	}

	public void destroy() {
		executor.shutdown();
	}
}
