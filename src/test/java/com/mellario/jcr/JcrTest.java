/*
 * Runs JcrMonitor and JcrInputStreamBuilder against the shared JcrServer, each configured through
 * conf().
 */
package com.mellario.jcr;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;

import java.util.List;
import java.util.concurrent.Semaphore;
import org.apache.commons.io.IOUtils;
import org.junit.*;

public class JcrTest {
	@ClassRule
	public static JcrServer j = new JcrServer();

	@Test
	public void monitorCallsOnShallowChangesTillDestroy() throws Exception {
		j.put("/m/d", "a", "1");
		// Each listener call releases one permit.
		Semaphore hits = new Semaphore(0);
		InvokeMethodEventListener l = new InvokeMethodEventListener();
		l.setTarget(hits);
		l.setMethod("release");
		JcrMonitor m = j.conf(new JcrMonitor(), "/m");
		m.setEventListeners(List.of(l));
		m.start();
		j.put("/m/d", "a", "2");
		j.put("/m", "b", "1");
		// Two writes must yield exactly one call, with no second call within a further second.
		assertTrue(hits.tryAcquire(10, SECONDS));
		assertFalse(hits.tryAcquire(1, SECONDS));
		m.destroy();
		j.put("/m", "c", "1");
		// No calls may follow destroy().
		assertFalse(hits.tryAcquire(1, SECONDS));
	}

	@Test
	public void builderGivesTheFileBytes() throws Exception {
		j.put("/b", "f", "data");
		assertEquals("data", IOUtils.toString(j.conf(new JcrInputStreamBuilder(), "/b/f").buildInputStream(), "UTF-8"));
		// A missing node gives null rather than an exception.
		assertNull(j.conf(new JcrInputStreamBuilder(), "/b/g").buildInputStream());
	}
}
