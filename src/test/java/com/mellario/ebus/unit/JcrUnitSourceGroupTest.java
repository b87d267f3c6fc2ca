/*
 * Tests that JcrUnitSourceGroup fires "com.mellario.event.unit" with an id and an iterator of unit
 * sources for the files under /u. It fires once at start and again after each change. units()
 * flattens each event into a string made of the id and name=content pairs in iterator order, so a
 * single string compares the whole listing.
 */
package com.mellario.ebus.unit;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;

import com.mellario.ebus.DefaultEventBus;
import com.mellario.jcr.JcrServer;
import java.util.Iterator;
import java.util.concurrent.*;
import org.apache.commons.io.IOUtils;
import org.junit.*;

public class JcrUnitSourceGroupTest {
	@ClassRule
	public static JcrServer j = new JcrServer();
	BlockingQueue<String> fired = new LinkedBlockingQueue<>();

	void units(String id, Iterator<UnitSource> it) throws Exception {
		while (it.hasNext()) {
			UnitSource u = it.next();
			id += " " + u.getName() + "=" + IOUtils.toString(u.getInputStream(), "UTF-8");
		}
		fired.add(id);
	}

	@Test
	public void firesUnitFilesAtStartAndOnChange() throws Exception {
		// d.txt is expected to be left out of every listing, while .cfg, .bsh and .xml files are
		// listed.
		for (String f : "a.cfg b.bsh c.xml d.txt".split(" "))
			j.put("/u", f, "1");
		DefaultEventBus bus = new DefaultEventBus();
		bus.registerObserver(Runnable::run, "com.mellario.event.unit", this, "units");
		JcrUnitSourceGroup g = j.conf(new JcrUnitSourceGroup(), "/u");
		g.setEventBus(bus);
		g.start();
		// The id is the repository URI followed by "/default".
		String id = j.uri + "/default";
		assertEquals(id + " a.cfg=1 b.bsh=1 c.xml=1", fired.poll(10, SECONDS));
		// An update, a removal and an addition each fire a full new listing.
		j.put("/u", "a.cfg", "2");
		assertEquals(id + " a.cfg=2 b.bsh=1 c.xml=1", fired.poll(10, SECONDS));
		j.admin.getNode("/u/b.bsh").remove();
		j.admin.save();
		assertEquals(id + " a.cfg=2 c.xml=1", fired.poll(10, SECONDS));
		j.put("/u", "e.xml", "1");
		assertEquals(id + " a.cfg=2 c.xml=1 e.xml=1", fired.poll(10, SECONDS));
		g.destroy();
	}
}
