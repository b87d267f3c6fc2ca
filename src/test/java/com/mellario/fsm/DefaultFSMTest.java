/*
 * Drives DefaultFSM through three recording states and checks the order of their callbacks in a
 * shared log. fsm() builds every machine the same way: a UUID key factory, an init-event acceptor
 * that admits only Ev, a context factory with the chosen initial state, and a repository holding
 * A, B and C. Every machine built this way is stopped after each test. State A acts on the command
 * text of each Ev, so a test scripts a conversation by sending events with one key and then
 * reading the log in order with expect().
 */
package com.mellario.fsm;

import com.mellario.ebus.DefaultEventBus;
import com.mellario.fsm.annotation.StateDescription;
import com.mellario.fsm.event.*;
import com.mellario.fsm.statistic.FSMStatisticer;
import com.mellario.fsm.transformer.*;
import com.mellario.util.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.BooleanSupplier;
import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.collections.Transformer;
import org.junit.*;
import static org.junit.Assert.*;

public class DefaultFSMTest {
	/**
	 * State callbacks write here and expect() reads in order, so it is a thread-safe blocking
	 * queue rather than a list.
	 */
	BlockingQueue<String> log = new LinkedBlockingQueue<>();
	/**
	 * Holds the thread name plus the context hash for each event that A accepts; a size of 1 means
	 * all of them ran on one thread against one context.
	 */
	Set<String> seen = ConcurrentHashMap.newKeySet();
	List<DefaultFSM> fsms = new ArrayList<>();
	/**
	 * The timeout event that A started most recently, kept so timers() can send it again after the
	 * timer is cancelled.
	 */
	UUIDTimeoutEvent last;

	/**
	 * The key is set through setIdentification; events that share a UUID are expected to reach the
	 * same context.
	 */
	static class Ev extends AbstractIdentifyable {
		String cmd;
		Ev(UUID k, String c) { setIdentification(k); cmd = c; }
		public String toString() { return cmd; }
	}

	@StateDescription(name = "a")
	class A implements State {
		/**
		 * log.add on an unbounded queue returns true, so A always accepts entry.
		 */
		public boolean enter(FiniteStateMachine f, FSMContext c) { return log.add("a+"); }
		public void leave(FiniteStateMachine f, FSMContext c) { log.add("a-"); }
		public String acceptEvent(FiniteStateMachine f, FSMContext c, Object e) {
			seen.add(Thread.currentThread().getName() + c.hashCode());
			// A timeout keeps A current and logs whether the context still holds that timer: Ttrue
			// when it fires, Tfalse when a cancelled one is sent back by hand.
			if (e instanceof TimeoutEvent) { log.add("T" + c.isTimeoutActive((TimeoutEvent) e)); return "a"; }
			String cmd = ((Ev) e).cmd;
			log.add("a:" + cmd);
			// For "t50", the suffix 50 is the timer length, and the new event is remembered in
			// last. "cancel" stops the timer. "end" sets end reason r and returns null, which ends
			// the transaction. Any other text becomes the next state name: "a" stays with no leave
			// or enter logged, unknown "zz" changes nothing, and "b" logs a- and then b+.
			if (cmd.startsWith("t")) c.startTimer(last = new UUIDTimeoutEvent((UUID) c.getKey()), Long.parseLong(cmd.substring(1)));
			else if (cmd.equals("cancel")) c.cancelTimer();
			else if (cmd.equals("end")) { c.setEndReason("r"); return null; }
			else return cmd;
			// Reached after a timer is started or cancelled, so A stays current.
			return "a";
		}
	}

	@StateDescription(name = "b")
	class B implements State {
		public boolean enter(FiniteStateMachine f, FSMContext c) { return log.add("b+"); }
		public void leave(FiniteStateMachine f, FSMContext c) { log.add("b-"); }
		/**
		 * B ends the transaction on its first event, after which the tests expect the context to
		 * be removed.
		 */
		public String acceptEvent(FiniteStateMachine f, FSMContext c, Object e) { log.add("b:" + e); return null; }
	}

	@StateDescription(name = "c")
	class C extends B {
		/**
		 * This negates the always-true add, so C logs c+ but fails its entry; the tests then
		 * expect no c: entries and no remaining context.
		 */
		public boolean enter(FiniteStateMachine f, FSMContext c) { return !log.add("c+"); }
	}

	DefaultFSM fsm(String init) {
		DefaultFSM f = new DefaultFSM("f", 1);
		f.setKeyFactory(new UUIDTransformer());
		// Only an Ev can open a context; a String, or a timeout event with an unknown key, is
		// dropped.
		f.setIniteventAcceptor(e -> e instanceof Ev);
		DefaultFSMContextFactory cf = new DefaultFSMContextFactory();
		cf.setInitStateName(init);
		f.setContextFactory(cf);
		DefaultStateRepository r = new DefaultStateRepository();
		r.setStates(Arrays.asList(new A(), new B(), new C()));
		f.setStateRepository(r);
		f.setTimerEventCheckInterval(10);
		fsms.add(f);
		return f;
	}

	@After
	public void stop() { fsms.forEach(DefaultFSM::stop); }

	void expect(String... s) throws Exception {
		// Each entry gets up to two seconds; a missing entry polls null and fails against the
		// expected text.
		for (String x : s) assertEquals(x, log.poll(2, TimeUnit.SECONDS));
	}

	static void waitFor(BooleanSupplier c) throws Exception {
		// Checks up to 200 times, 10 ms apart (about two seconds), then asserts the last reading.
		for (int i = 0; i < 200 && !c.getAsBoolean(); i++) Thread.sleep(10);
		assertTrue(c.getAsBoolean());
	}

	@Test
	public void contextsByKey() throws Exception {
		DefaultFSM f = fsm("a");
		// There are three threads, yet seen holds one entry after four events, so one key sticks
		// to one thread and one context.
		f.setExecutorPoolSize(3);
		f.start();
		UUID k = UUID.randomUUID();
		f.acceptEvent(new Ev(k, "a"));
		expect("a+", "a:a");
		f.acceptEvent(new Ev(k, "zz"));
		expect("a:zz");
		f.acceptEvent(new Ev(k, "b"));
		expect("a:b", "a-", "b+");
		f.acceptEvent(new Ev(k, "x"));
		expect("b:x", "b-");
		assertEquals(1, seen.size());
		// After B ends, the same key gets a new context, so A is entered again.
		waitFor(() -> f.getContextCount() == 0);
		f.acceptEvent(new Ev(k, "c"));
		expect("a+", "a:c", "a-", "c+");
		waitFor(() -> f.getContextCount() == 0);
	}

	@Test
	public void ignoredEventsAndBadStates() throws Exception {
		DefaultFSM f = fsm("c");
		f.start();
		// The String has no key and the timeout event is not an Ev, so only the third event opens
		// a context; its initial state c fails entry, so nothing past c+ is logged.
		f.acceptEvent("no key");
		f.acceptEvent(new UUIDTimeoutEvent(UUID.randomUUID()));
		f.acceptEvent(new Ev(UUID.randomUUID(), "a"));
		expect("c+");
		// Initial state zz is not in the repository; the transaction still counts as handled, but
		// no state logs anything.
		DefaultFSM g = fsm("zz");
		g.start();
		g.acceptEvent(new Ev(UUID.randomUUID(), "a"));
		waitFor(() -> f.getContextCount() + g.getContextCount() == 0 && g.getHandledTransactionCount() == 1);
		assertEquals(1, f.getHandledTransactionCount());
		assertTrue(log.isEmpty());
	}

	@Test
	public void timers() throws Exception {
		DefaultFSM f = fsm("a");
		f.start();
		UUID k = UUID.randomUUID();
		// The timer must not fire before 50 ms have passed since the event was sent.
		long t0 = System.currentTimeMillis();
		f.acceptEvent(new Ev(k, "t50"));
		expect("a+", "a:t50", "Ttrue");
		assertTrue(System.currentTimeMillis() - t0 >= 50);
		f.acceptEvent(new Ev(k, "t60000"));
		f.acceptEvent(new Ev(k, "cancel"));
		expect("a:t60000", "a:cancel");
		waitFor(() -> f.getPendingTimeoutEvent() == 0);
		f.acceptEvent(last);
		expect("Tfalse");
	}

	@Test
	public void busyLimit() throws Exception {
		DefaultFSM f = fsm("a");
		// With a threshold of 1, a new key that arrives while the transaction for k is open is
		// bypassed and handed to the busy handler, while events for k still go through.
		f.setBusyThreshold(1);
		f.setBusyHandler(e -> log.add("busy:" + e));
		// Only these three counters are overridden; start must come before a+, and end:r, carrying
		// A's end reason, must come after a-.
		f.setStatisticer(new FSMStatisticer() {
			public void incBypassTransaction(String n, int id) { log.add("bypass"); }
			public void incHandledTransactionStart(String n, int id) { log.add("start"); }
			public void incHandledTransactionEnd(String n, int id, Object r) { log.add("end:" + r); }
		});
		f.start();
		UUID k = UUID.randomUUID();
		f.acceptEvent(new Ev(k, "a"));
		f.acceptEvent(new Ev(UUID.randomUUID(), "y"));
		f.acceptEvent(new Ev(k, "end"));
		expect("start", "a+", "a:a", "bypass", "busy:y", "a:end", "a-", "end:r");
		assertEquals(1, f.getBypassTransactionCount());
	}

	@Test
	public void snapshots() throws Exception {
		DefaultEventBus bus = new DefaultEventBus();
		BlockingQueue<Object> snaps = new LinkedBlockingQueue<>();
		// The queue's add method observes event sc and runs on the calling thread through
		// Runnable::run.
		bus.registerObserver(Runnable::run, "sc", snaps, "add");
		for (Transformer sf : new Transformer[] { new DefaultSnapshotFactory(), new SpecialSnapshotFactory() {
			protected BaseSnapshot createSnapshot() { return new BaseSnapshot(); }
		} }) {
			DefaultFSM f = fsm("a");
			f.setEventBus(bus);
			f.setEventStateChanged("sc");
			f.setSnapshotFactory(sf);
			f.start();
			UUID k = UUID.randomUUID();
			f.acceptEvent(new Ev(k, "b"));
			// There are two snapshots per machine: the new context ("" to a) and the move from a
			// to b. Both carry event b (through Ev.toString) and the key as a string.
			for (String[] s : new String[][] { { "", "a" }, { "a", "b" } }) {
				Object o = snaps.poll(2, TimeUnit.SECONDS);
				List<Object> got = new ArrayList<>();
				// Values are read by property name through beanutils, so both factories must yield
				// beans with these getters.
				for (String n : "fsm key fromState toState eventRecved".split(" ")) got.add(PropertyUtils.getProperty(o, n));
				assertEquals(Arrays.asList("f", k.toString(), s[0], s[1], "b"), got);
				assertNotNull(PropertyUtils.getProperty(o, "time"));
			}
		}
	}

	@Test
	public void sameKeyRace() throws Exception {
		DefaultFSM f = fsm("a");
		CountDownLatch l = new CountDownLatch(2);
		// Each call counts the latch down and spins until both have done so, so the two acceptor
		// calls can only return together; the asserts then require one context and one handled
		// transaction for both events.
		f.setIniteventAcceptor(e -> { l.countDown(); while (l.getCount() > 0) Thread.yield(); return true; });
		f.setExecutorPoolSize(2);
		f.start();
		UUID k = UUID.randomUUID();
		f.acceptEvent(new Ev(k, "x"));
		f.acceptEvent(new Ev(k, "y"));
		waitFor(() -> log.contains("a:x") && log.contains("a:y"));
		assertEquals(1, seen.size());
		assertEquals(1, f.getHandledTransactionCount());
	}

	@Test
	public void serviceIndexWraps() throws Exception {
		DefaultFSM f = fsm("a");
		f.setExecutorPoolSize(3);
		f.start();
		// Sets the private counter serviceIdx to Integer.MAX_VALUE so that its next increment
		// would overflow; both events must still be handled.
		java.lang.reflect.Field i = DefaultFSM.class.getDeclaredField("serviceIdx");
		i.setAccessible(true);
		((java.util.concurrent.atomic.AtomicInteger) i.get(f)).set(Integer.MAX_VALUE);
		UUID k = UUID.randomUUID();
		f.acceptEvent(new Ev(k, "a"));
		expect("a+", "a:a");
		f.acceptEvent(new Ev(k, "end"));
		expect("a:end", "a-");
	}
}
