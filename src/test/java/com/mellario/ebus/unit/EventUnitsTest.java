/*
 * Tests the two EventUnit kinds built from a UnitSource. SpringEventUnitImpl loads the source
 * bytes as Spring bean XML. PropertiesEventUnitImpl fills XML found under the given path prefix
 * from the source's properties. init takes the bus and returns an application context, and destroy
 * closes both it and its parent; a failing init closes the given parent and throws a
 * RuntimeException.
 */
package com.mellario.ebus.unit;

import static org.junit.Assert.*;

import com.mellario.ebus.DefaultEventBus;
import com.mellario.util.ProxyBuilder;
import java.util.*;
import java.util.concurrent.*;
import org.junit.Test;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.context.support.GenericApplicationContext;

public class EventUnitsTest {
	static UnitSource source(String name, String content) {
		DefaultUnitSource s = new DefaultUnitSource();
		s.setName(name);
		s.setContent(content.getBytes());
		return s;
	}

	// the unit's actor relays "ping" (event, args) to fireEvent(event, args)
	static void relays(EventUnit unit, String name) throws Exception {
		DefaultEventBus bus = new DefaultEventBus();
		BlockingQueue<Object> got = new LinkedBlockingQueue<>();
		bus.registerObserver(Runnable::run, "out", got, "add");
		Object ctx = unit.init(bus);
		// The description must be the source name.
		assertEquals(name, unit.getDescription());
		// The actor calls bus.fireEvent("out", ["hi"]), which the observer turns into
		// got.add("hi").
		bus.fireEvent("ping", "out", new Object[] { "hi" });
		assertEquals("hi", got.poll(5, TimeUnit.SECONDS));
		unit.destroy(ctx);
		assertFalse(((ConfigurableApplicationContext) ctx).isActive());
		assertFalse(((ConfigurableApplicationContext) ((ConfigurableApplicationContext) ctx).getParent()).isActive());
	}

	@Test
	public void springUnitRunsOnTheBus() throws Exception {
		// The bean gets the bus as "eventBus", which init supplies, and is an actor named "u" that
		// relays "ping" to the bus's fireEvent.
		relays(new SpringEventUnitImpl(source("u.xml", "<!DOCTYPE beans PUBLIC \"-//SPRING//DTD BEAN 2.0//EN\""
				+ " \"http://www.springframework.org/dtd/spring-beans-2.0.dtd\"><beans>"
				+ "<bean class=\"com.mellario.ebus.actors.DefaultEventActor\" init-method=\"start\">"
				+ "<constructor-arg ref=\"eventBus\"/><constructor-arg value=\"u\"/>"
				+ "<property name=\"event\" value=\"ping\"/><property name=\"target\" ref=\"eventBus\"/>"
				+ "<property name=\"method\" value=\"fireEvent\"/></bean></beans>"), null), "u.xml");
	}

	@Test
	public void propertiesUnitFillsItsXmlFromTheSource() throws Exception {
		// Both names, with and without the "g." part, must build a working relay from "in=ping".
		for (String name : new String[] { "g.relay.cfg", "relay.cfg" }) {
			relays(new PropertiesEventUnitImpl(source(name, "in=ping"), null,
					"com/mellario/ebus/unit/"), name);
		}
	}

	@Test
	public void failedUnitClosesItsParentContext() throws Exception {
		GenericApplicationContext root = new GenericApplicationContext();
		List<Object> closed = new ArrayList<>();
		root.addApplicationListener(e -> { if (e instanceof ContextClosedEvent) closed.add(e); });
		root.refresh();
		for (EventUnit unit : new EventUnit[] { new SpringEventUnitImpl(source("bad.xml", "<beans>"), root),
				new PropertiesEventUnitImpl(source("none.cfg", ""), root, "none/") }) {
			try {
				unit.init(new DefaultEventBus());
				fail();
			} catch (RuntimeException expected) {
			}
		}
		// One close event per failed unit.
		assertEquals(2, closed.size());
	}

	/**
	 * The proxy must throw the impl's exception as its own type, not wrapped.
	 */
	@Test(expected = IllegalStateException.class)
	public void proxyThrowsWhatItsImplThrows() {
		ProxyBuilder<Runnable> builder = new ProxyBuilder<>(Runnable.class);
		builder.setImpl(() -> { throw new IllegalStateException(); });
		builder.buildProxy().run();
	}
}
