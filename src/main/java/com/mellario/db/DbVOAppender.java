/*
 * Writes SQL batches through the JDBC template on one background thread, so callers of recordVO
 * return at once and batches run in the order they were submitted. destroy stops accepting work
 * and blocks until every queued batch has run.
 */
package com.mellario.db;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.simple.SimpleJdbcTemplate;

/**
 * 负责数据库写入操作，包含写入队列
 */
public class DbVOAppender {
	private static final Logger logger = LoggerFactory.getLogger(DbVOAppender.class);

	private ExecutorService exec = Executors.newSingleThreadExecutor();
	private SimpleJdbcTemplate simpleJdbcTemplate;
	
	/**
	 * Number of batches submitted but not yet finished. It is used only in the debug log.
	 */
	private AtomicInteger appendTaskCount = new AtomicInteger(0);

	public void setSimpleJdbcTemplate(SimpleJdbcTemplate simpleJdbcTemplate) {
		this.simpleJdbcTemplate = simpleJdbcTemplate;
	}

	public void recordVO(final String updateSql, final List<Object[]> args) {
		if(args.size() > 0 && null != updateSql) {
			appendTaskCount.incrementAndGet();
			exec.submit(new Runnable() {
				@Override
				public void run() {
					try {
						simpleJdbcTemplate.batchUpdate(updateSql, args);
					} catch (Exception e) {
						logger.error("batchUpdate JDBC Error:", e);
					}
					// This line is reached after a success or after a logged failure, so a failed
					// batch never leaves the count raised.
					int count = appendTaskCount.decrementAndGet();
					if(logger.isDebugEnabled())
						logger.debug("Pending Append Task Count : " + count);
				}
			});
		} else {
			logger.error("updateSql : " + updateSql + ", args size : " + args.size());
		}
	}

	public void destroy() {
		exec.shutdown();
		try {
			exec.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			logger.error("destroy:", e);
		}
	}
}
