/*
 * Keeps a copy-on-write list of observers per event name, each pairing an Executor with a closure.
 * fireEvent submits one task per observer to that observer's executor, so the firing thread never
 * runs observer code. Registration returns a Runnable that cancels the observer: it removes it
 * from the list and flags both the observer and its closure, so tasks already queued find the flag
 * and do nothing. MethodClosure lets a named method stand in for a closure, looked up by
 * reflection on every call.
 */
package com.mellario.ebus;

import com.mellario.util.ClosureEx;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * an event bus: each observer of an event runs on its own executor
 */
public class DefaultEventBus implements EventBus {

	private static final Logger logger = LoggerFactory.getLogger(DefaultEventBus.class);

	/**
	 * Lists are created on first registration and never removed, even when they become empty.
	 */
	private ConcurrentMap<String, List<Observer>> observers = new ConcurrentHashMap<String, List<Observer>>();

	private static class Observer {
		private Executor exe;
		private ClosureEx closure;
		private volatile boolean canceled = false;

		public Observer(Executor exe, ClosureEx closure) {
			this.exe = exe;
			this.closure = closure;
		}
	}

	/**
	 * calls the method of that name of the target, whatever its visibility,
	 * with as many parameters as the event carries
	 */
	private static class MethodClosure implements ClosureEx {
		private Object target;
		private String methodName;
		private volatile boolean canceled = false;

		public MethodClosure(Object target, String methodName) {
			this.target = target;
			this.methodName = methodName;
		}

		public void execute(Object... input) {
			if (canceled) {
				return;
			}
			// The first method with a matching name and parameter count wins, searching the
			// subclass before its superclasses. Parameter types are not compared, so same-count
			// overloads resolve in getDeclaredMethods order. Exceptions from the invoked method
			// are logged, not rethrown.
			for (Class<?> cls = target.getClass(); null != cls; cls = cls.getSuperclass()) {
				for (Method method : cls.getDeclaredMethods()) {
					if (method.getName().equals(methodName)
							&& method.getParameterTypes().length == input.length) {
						try {
							method.setAccessible(true);
							method.invoke(target, input);
						} catch (Exception e) {
							logger.error("execute:", e);
						}
						return;
					}
				}
			}
			logger.warn("no method [" + methodName + "] with " + input.length
					+ " parameters in " + target.getClass().getName());
		}

		public void setCanceled(boolean isCanceled) {
			this.canceled = isCanceled;
		}
	}

	public Runnable registerObserver(Executor exe, String event, ClosureEx ce) {
		// Calling putIfAbsent and then get makes concurrent registrations for one event share a
		// single list.
		observers.putIfAbsent(event, new CopyOnWriteArrayList<Observer>());
		final List<Observer> list = observers.get(event);
		final Observer observer = new Observer(exe, ce);
		list.add(observer);

		return new Runnable() {
			public void run() {
				observer.canceled = true;
				list.remove(observer);
				observer.closure.setCanceled(true);
			}
		};
	}

	public Runnable registerObserver(Executor exe, String event, Object target, String methodName) {
		return registerObserver(exe, event, new MethodClosure(target, methodName));
	}

	public void fireEvent(String event, final Object... args) {
		List<Observer> list = observers.get(event);
		if (null == list) {
			if (logger.isDebugEnabled()) {
				logger.debug("no observer for event [" + event + "]");
			}
			return;
		}
		// The loop iterates a snapshot of the list, so an observer added during a fire does not
		// receive this event.
		for (final Observer observer : list) {
			observer.exe.execute(new Runnable() {
				public void run() {
					// The flag is checked again when the task runs, because cancellation can
					// happen between submission and execution.
					if (observer.canceled) {
						return;
					}
					try {
						observer.closure.execute(args);
					} catch (Exception e) {
						logger.error("fireEvent:", e);
					}
				}
			});
		}
	}
}
