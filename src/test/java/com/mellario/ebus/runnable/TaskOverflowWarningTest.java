/*
 * Tests TaskOverflowWarning's log throttling. Two runs within the default self-check timeout log
 * "actor [x] active." once, and after the timeout is set to 0 the next run logs it again.
 */
package com.mellario.ebus.runnable;

import static org.junit.Assert.*;

import java.io.StringWriter;
import org.apache.log4j.*;
import org.junit.Test;

public class TaskOverflowWarningTest {
	@Test
	public void logsActiveAtMostOncePerTimeout() {
		StringWriter out = new StringWriter();
		Logger.getLogger(TaskOverflowWarning.class).addAppender(new WriterAppender(new SimpleLayout(), out));
		TaskOverflowWarning w = new TaskOverflowWarning("x");
		w.run();
		w.run();
		w.setSelfCheckTimeout(0);
		w.run();
		String line = "INFO - actor [x] active." + Layout.LINE_SEP;
		assertEquals(line + line, out.toString());
	}
}
