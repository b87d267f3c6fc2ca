/*
 * Tests CassandraAppender against a node at localhost:9160, writing to keyspace "CAT" and column
 * family "Events". The bean's "id" becomes the row key, and the column map renames bean properties
 * to column names. A separate keyspace handle, borrowed from the client pool in setUp and released
 * in tearDown, is used only to read values back.
 */
package com.mellario.cassandra;

import static org.junit.Assert.*;

import java.util.*;
import me.prettyprint.cassandra.service.*;
import org.junit.*;

public class CassandraAppenderTest {
	CassandraAppender app = new CassandraAppender();
	Map<String, Object> bean = new HashMap<String, Object>();
	Keyspace ks;

	@Before public void setUp() throws Exception {
		app.setUrlPort("localhost:9160"); app.setKeyspace("CAT"); app.setColumnFamily("Events"); app.setKeyProperty("id");
		Map<String, String> cols = new HashMap<String, String>();
		cols.put("when", "When"); cols.put("user", "User"); cols.put("none", "None");
		app.setColumnProperties(cols);
		// "type" is no column; it only feeds the super column name. "none" has no bean value.
		bean.put("id", "k1"); bean.put("when", new Date(1234)); bean.put("user", "bob"); bean.put("type", 7);
		ks = CassandraClientPoolFactory.INSTANCE.get().borrowClient("localhost:9160").getKeyspace("CAT");
	}

	@After public void tearDown() { CassandraClientPoolFactory.INSTANCE.get().releaseKeyspace(ks); }

	@Test public void writesColumnsIntoJoinedSuperColumn() throws Exception {
		// The super column name joins the user and type values with "-": "bob" and 7 give "bob-7".
		app.setSuperColumnProperties(Arrays.asList("user", "type"));
		app.start();
		app.execute(bean);
		app.stop();
		// The Date(1234) is expected to be stored as its millisecond value "1234".
		assertEquals("1234", ks.get("Events", "k1", "bob-7", "When"));
		assertEquals("bob", ks.get("Events", "k1", "bob-7", "User"));
	}

	@Test public void emptySuperColumnListWritesPlainColumnsUntilStop() throws Exception {
		app.setSuperColumnProperties(new ArrayList<String>());
		app.start();
		app.execute(bean);
		app.stop();
		// This execute comes after stop, so row k2 must stay unwritten, while k1 from before stop
		// is present.
		bean.put("id", "k2");
		app.execute(bean);
		assertEquals("bob", ks.get("Events", "k1", null, "User"));
		assertNull(ks.get("Events", "k2", null, "User"));
	}

	@Test public void unsetSuperColumnsWritesPlainColumns() throws Exception {
		bean.put("id", "k3");
		app.start();
		app.execute(bean);
		app.stop();
		assertEquals("bob", ks.get("Events", "k3", null, "User"));
	}
}
