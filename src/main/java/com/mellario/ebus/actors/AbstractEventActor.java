/*
 * Gives each actor one named daemon thread with an unbounded queue and registers its observers on
 * the shared bus with that executor. As a result, all observers of one actor run one at a time, in
 * submission order, and firing never blocks. After destroy, tasks already queued still run, and
 * only new submissions are discarded.
 */
package com.mellario.ebus.actors;

import com.mellario.ebus.EventBus;
import com.mellario.util.ClosureEx;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * an actor runs its observers on its own single thread, named after it;
 * once destroyed, it drops the events still sent to its observers
 */
public abstract class AbstractEventActor {

	private EventBus eventBus;
	private ExecutorService executor;

	public AbstractEventActor(EventBus eventBus, final String name) {
		this.eventBus = eventBus;
		this.executor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
				new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, name);
				// Daemon threads do not keep the JVM alive on their own.
				t.setDaemon(true);
				return t;
			}
		}, new ThreadPoolExecutor.DiscardPolicy());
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
