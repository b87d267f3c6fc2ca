/*
 * Tests DbVOBatchSplitter and DbVOAppender on an in-memory H2 database in Oracle mode. The
 * splitter turns each map into an insert row for table T, with ID from sequence S and NAME from
 * "name" cut to 3 characters, and buffers these rows. It fires a "recordVO" event with the SQL and
 * the batch, which a DefaultEventActor named "db" passes to the appender's recordVO. A batch goes
 * out when it reaches the threshold or when the max delay has passed. Writes happen on other
 * threads, so rows() waits for them.
 */
package com.mellario.db;

import static java.util.Collections.singletonMap;
import static org.junit.Assert.*;

import com.mellario.ebus.DefaultEventBus;
import com.mellario.ebus.actors.DefaultEventActor;
import java.io.StringWriter;
import java.util.*;
import java.util.concurrent.RejectedExecutionException;
import org.apache.log4j.*;
import org.junit.*;
import org.springframework.jdbc.core.simple.SimpleJdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

public class DbVOBatchSplitterTest {
	static final String SQL = "insert into T (ID,NAME) values (S.nextval,?)";
	/**
	 * DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections, since
	 * DriverManagerDataSource opens a new connection each time.
	 */
	SimpleJdbcTemplate db = new SimpleJdbcTemplate(new DriverManagerDataSource("jdbc:h2:mem:dbvo;MODE=Oracle;DB_CLOSE_DELAY=-1", "sa", ""));
	DefaultEventBus bus = new DefaultEventBus();
	DbVOAppender app = new DbVOAppender();
	DefaultEventActor actor = new DefaultEventActor(bus, "db");

	@Before public void setUp() {
		// Dropping everything restarts sequence S at 1 for each test, which the expected IDs rely
		// on.
		db.getJdbcOperations().execute("drop all objects; create sequence S; create table T (ID int, NAME varchar(9))");
		app.setSimpleJdbcTemplate(db);
		actor.setEvent("recordVO"); actor.setTarget(app); actor.setMethod("recordVO"); actor.start();
	}

	@After public void tearDown() { actor.destroy(); app.destroy(); }

	DbVOBatchSplitter splitter(int threshold, long delay) {
		DbVOBatchSplitter sp = new DbVOBatchSplitter();
		sp.setEventBus(bus); sp.setEventRecordVO("recordVO");
		// "NAME:3" maps property name to column NAME cut to 3 characters, so "abcdef" is stored as
		// "abc" and "late" as "lat".
		sp.setTable("T"); sp.setPkId("ID"); sp.setPkIdSeq("S"); sp.setProperties(singletonMap("name", "NAME:3"));
		sp.setBatchThreshold(threshold); sp.setBatchMaxDelay(delay);
		sp.start();
		return sp;
	}

	List<String> rows(int n) throws InterruptedException {
		// Waits up to 100 × 50 ms = 5 s for at least n rows, then returns ID joined to NAME in ID
		// order, e.g. "1abc".
		for (int i = 0; i < 100 && db.queryForInt("select count(*) from T") < n; i++) Thread.sleep(50);
		return db.getJdbcOperations().queryForList("select ID||NAME from T order by ID", String.class);
	}

	@Test public void batchIsFiredAtThresholdOrAfterMaxDelay() throws Exception {
		DbVOBatchSplitter full = splitter(2, 60000), late = splitter(2, 100);
		for (String s : new String[] {"abcdef", "xy", "waits"}) full.execute(singletonMap("name", s));
		// Threshold 2 with a 60 s delay: the second row triggers a batch of "abc" and "xy", while
		// "waits" stays buffered and is not yet written.
		assertEquals(Arrays.asList("1abc", "2xy"), rows(2));
		for (String s : new String[] {"b1", "b2", "late"}) late.execute(singletonMap("name", s));
		// "b1" and "b2" fill a batch; "late" is written alone after the 100 ms delay, getting ID
		// 5.
		assertEquals(Arrays.asList("1abc", "2xy", "3b1", "4b2", "5lat"), rows(5));
		full.stop(); late.stop();
		// After stop the splitter rejects new rows.
		try { full.execute(singletonMap("name", "x")); fail(); } catch (RejectedExecutionException e) { }
	}

	@Test public void appenderRefusesEmptyOrSqlLessBatchAndOutlivesAFailedOne() throws Exception {
		StringWriter log = new StringWriter();
		Appender a = new WriterAppender(new SimpleLayout(), log);
		Logger.getLogger(DbVOAppender.class).addAppender(a);
		List<Object[]> one = Collections.singletonList(new Object[] {"x"});
		// A null SQL and an empty batch are refused and logged, and an insert into a missing table
		// logs a JDBC error; the appender must still write the fourth batch.
		app.recordVO(null, one);
		app.recordVO(SQL, new ArrayList<Object[]>());
		app.recordVO("insert into NONE values (?)", one);
		app.recordVO(SQL, one);
		assertEquals(Arrays.asList("1x"), rows(1));
		Logger.getLogger(DbVOAppender.class).removeAppender(a);
		// (?s) lets .* span lines, so the three log messages just need to appear in this order.
		assertTrue(log.toString(), log.toString().matches("(?s).*: null, args size : 1.*args size : 0.*JDBC Error.*"));
	}

	@Test public void timedFlushOutlivesAFailingBus() throws Exception {
		final int[] n = {0};
		// The executor throws the first time the bus hands it a recordVO task, so the splitter's
		// first timed fire fails inside fireEvent; both rows must still be written.
		bus.registerObserver(r -> { if (n[0]++ == 0) throw new IllegalStateException(); }, "recordVO", this, "toString");
		DbVOBatchSplitter sp = splitter(1000, 100);
		sp.execute(singletonMap("name", "a"));
		assertEquals(1, rows(1).size());
		sp.execute(singletonMap("name", "b"));
		assertEquals(Arrays.asList("1a", "2b"), rows(2));
		sp.stop();
	}

	@Test public void stopFlushesBufferedRowsAndRestartWorks() throws Exception {
		DbVOBatchSplitter sp = splitter(1000, 60000);
		sp.execute(singletonMap("name", "a"));
		// Stop writes the buffered "a" although its 60 s delay has not passed; after start the
		// splitter accepts rows again.
		sp.stop();
		assertEquals(Arrays.asList("1a"), rows(1));
		sp.start();
		sp.execute(singletonMap("name", "b"));
		sp.stop();
		assertEquals(Arrays.asList("1a", "2b"), rows(2));
	}

	@Test public void destroyWritesQueuedBatches() throws Exception {
		// recordVO is called directly 50 times, and destroy follows at once; every batch is
		// expected to be written.
		for (int i = 0; i < 50; i++) app.recordVO(SQL, Collections.singletonList(new Object[] {"v"}));
		app.destroy();
		assertEquals(50, rows(50).size());
	}
}
