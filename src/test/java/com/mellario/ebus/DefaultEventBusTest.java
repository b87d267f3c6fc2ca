/*
 * Tests that the bus passes each event to each observer as a task on that observer's executor.
 * Here the executor is a list the test runs by hand, so nothing runs until it does. Method
 * observers are matched by name and argument count, including a private method of the superclass.
 * When no method fits or the method throws, only that delivery is lost.
 */
package com.mellario.ebus;

import static org.junit.Assert.*;

import com.mellario.util.ClosureEx;
import java.util.*;
import org.junit.Test;

public class DefaultEventBusTest {
	List<Object> got = new ArrayList<>();

	class Base {
		private void on(Object a) { got.add("1" + a); }
	}

	class Target extends Base {
		private void on(Object a, Object b) { got.add("2" + a + b); }
		private void on() { throw new IllegalStateException(); }
	}

	@Test
	public void observersGetEventsOnTheirExecutorUntilCanceled() {
		DefaultEventBus bus = new DefaultEventBus();
		List<Runnable> tasks = new ArrayList<>();
		Runnable c1 = bus.registerObserver(tasks::add, "e", new ClosureEx() {
			public void execute(Object... in) { got.add(Arrays.asList(in)); }
			public void setCanceled(boolean c) {}
		});
		// One argument resolves to Base's private on(Object), so "x" becomes "1x".
		Runnable c2 = bus.registerObserver(tasks::add, "e", new Target(), "on");
		bus.fireEvent("e", "a", "b");
		bus.fireEvent("e", "x");
		bus.fireEvent("e"); // on() throws
		bus.fireEvent("e", 1, 2, 3); // no on/3
		bus.fireEvent("nobody", "x");
		assertTrue(got.isEmpty());
		tasks.forEach(Runnable::run);
		// Each fire queued the closure task and then the Target task. No arguments gives [] and
		// the throwing on(), three give a list and no match, and "nobody" has no observers.
		assertEquals(Arrays.asList(Arrays.asList("a", "b"), "2ab", Arrays.asList("x"), "1x",
				Arrays.asList(), Arrays.asList(1, 2, 3)), got);
		tasks.clear();
		bus.fireEvent("e", "c"); // queued, then canceled
		// Canceling drops the task already queued for "c" as well as the later "d", so the count
		// stays 6.
		c1.run();
		c2.run();
		bus.fireEvent("e", "d");
		tasks.forEach(Runnable::run);
		assertEquals(6, got.size());
	}
}
