/*
 * Fires named events with arguments and registers observers that run on a given executor, each
 * registration returning a Runnable.
 */
package com.mellario.ebus;

import com.mellario.util.ClosureEx;

import java.util.concurrent.Executor;

public interface EventBus {
	public Runnable registerObserver(Executor exe, String event, ClosureEx ce);
	public Runnable registerObserver(Executor exe, String event, Object target, String methodName);
	public void fireEvent(String event, Object ... args);
}
