/*
 * Tests DefaultEventActor and MultiEventActor. An actor binds events to a target method or a
 * ClosureEx and runs them on a thread named after the actor, as the recorded strings show. destroy
 * unbinds only the actor's own bindings.
 */
package com.mellario.ebus.actors;

import static org.junit.Assert.*;

import com.mellario.ebus.DefaultEventBus;
import com.mellario.util.ClosureEx;
import java.util.*;
import java.util.concurrent.*;
import org.junit.Test;

public class EventActorsTest {
	DefaultEventBus bus = new DefaultEventBus();
	BlockingQueue<String> got = new LinkedBlockingQueue<>();

	// as DbVOAppender's
	private void recordVO(String sql, List<Object[]> args) {
		got.add(sql + args.size() + Thread.currentThread().getName());
	}

	@Test
	public void defaultActorBindsEventToTargetMethod() throws Exception {
		DefaultEventActor actor = new DefaultEventActor(bus, "a");
		actor.setEvent("rec");
		actor.setTarget(this);
		actor.setMethod("recordVO");
		actor.start();
		bus.fireEvent("rec", "sql", Arrays.asList(new Object[] { 1 }, new Object[] { 2 }));
		assertEquals("sql2a", got.poll(5, TimeUnit.SECONDS));
		actor.destroy();
		bus.fireEvent("rec", "sql", null); // unbound by destroy
	}

	@Test
	public void multiActorRunsEachClosureOnItsThread() throws Exception {
		ClosureEx rec = new ClosureEx() {
			public void execute(Object... in) { got.add(in[0] + Thread.currentThread().getName()); }
			public void setCanceled(boolean c) {}
		};
		Map<String, ClosureEx> closures = new HashMap<>();
		closures.put("a", rec);
		closures.put("b", rec);
		// A null closure is dropped by setClosures rather than bound.
		closures.put("c", null);
		MultiEventActor actor = new MultiEventActor(bus, "m");
		actor.setClosures(closures);
		assertFalse(actor.getClosures().containsKey("c"));
		actor.start();
		bus.fireEvent("a", 1);
		bus.fireEvent("b", 2);
		// Both events run on the multi actor's single thread "m", in firing order.
		assertEquals("1m", got.poll(5, TimeUnit.SECONDS));
		assertEquals("2m", got.poll(5, TimeUnit.SECONDS));
		actor.destroy();
		bus.fireEvent("a", 3);
	}

	@Test
	public void destroyedActorLeavesOtherObserversTheirEvents() throws Exception {
		DefaultEventActor actor = new DefaultEventActor(bus, "d");
		// One binding goes through the actor and one goes straight to the bus; destroy removes
		// only the first, so exactly one "x" arrives.
		actor.registerObserver("e", got, "add");
		bus.registerObserver(Runnable::run, "e", got, "add");
		actor.destroy();
		bus.fireEvent("e", "x");
		assertEquals("x", got.poll(5, TimeUnit.SECONDS));
	}
}
