/*
 * Collects bean objects passed to execute, turns each into a row of property values, and sends
 * them in batches by firing an event that carries an insert statement and the rows. start builds
 * the statement and a single scheduler thread, and every later step that touches the pending rows
 * runs on that thread. A batch goes out when it reaches batchThreshold rows, or when a timer tick
 * finds that more than batchMaxDelay has passed since the last flush. stop drains the thread and
 * flushes whatever is left.
 */
package com.mellario.db;

import com.mellario.ebus.EventBus;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.collections.Closure;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 批插入VO对象到数据库
 * 设置批次提交阈值，未达到阈值的时候，定时提交
 */
public class DbVOBatchSplitter implements Closure {
	private static final Logger logger = LoggerFactory.getLogger(DbVOBatchSplitter.class);
	
	/**
	 * Parsed mapping value, written as "column" or "column:maxLength". For example, "NAME:20"
	 * gives column NAME and length 20. length stays -1, meaning no truncation, when there is no
	 * colon or the number cannot be parsed.
	 */
	private static class Tuple {
		public String fieldName;
		public int length = -1;
		public Tuple(String value) {
			int idx = value.indexOf(":");
			if(-1 == idx) {
				this.fieldName = value;
			} else {
				this.fieldName = value.substring(0, idx);
				try {
					this.length = Integer.parseInt(value.substring(idx+1));
				} catch(Exception e) {
					logger.error("Tuple: ", e);
				}
			}
		}
	}
	
	/**
	 * Keys are bean property names read by reflection; each value holds the target column and an
	 * optional length limit.
	 */
	private Map<String, Tuple> properties = new HashMap<String, Tuple>();
	private String tableName;
	private String pkIdName;
	private String pkIdSeqName;

	private String updateSql;
	private ScheduledExecutorService executorService = null;
	
	private List<Object[]> batchArgs = new LinkedList<Object[]>();
	
	private EventBus eventBus;
	private String eventRecordVO;
	
	private long batchMaxDelay = 5000;
	
	private int batchThreshold = 1000;

	/**
	 * Stays zero until the first flush, so the first timer tick that finds rows flushes them at
	 * once.
	 */
	private long lastBatchExecutedTime = 0;

	public long getBatchMaxDelay() {
		return batchMaxDelay;
	}

	public void setBatchMaxDelay(long batchMaxDelay) {
		this.batchMaxDelay = batchMaxDelay;
	}

	public EventBus getEventBus() {
		return eventBus;
	}

	public void setEventBus(EventBus eventBus) {
		this.eventBus = eventBus;
	}

	public int getBatchThreshold() {
		return batchThreshold;
	}

	public void setBatchThreshold(int batchThreshold) {
		this.batchThreshold = batchThreshold;
	}

	public String getTable() {
		return tableName;
	}

	public String getPkId() {
		return pkIdName;
	}

	public String getPkIdSeq() {
		return pkIdSeqName;
	}

	public Map<String, String> getProperties() {
		Map<String, String> ret = new HashMap<String, String>();
		for(Entry<String, Tuple> entry : properties.entrySet()) {
			ret.put(entry.getKey(), entry.getValue().fieldName);
		}
		return ret;
	}

	public void setTable(String table) {
		this.tableName = table;
	}

	public void setPkId(String pkId) {
		this.pkIdName = pkId;
	}

	public void setPkIdSeq(String pkIdSeq) {
		this.pkIdSeqName = pkIdSeq;
	}

	public void setProperties(Map<String, String> properties) {
		this.properties.clear();
		for(Entry<String, String> entry : properties.entrySet()) {
			// Null mapping values are skipped, so that property gets neither a column nor a
			// placeholder.
			if(null != entry.getValue()) {
				this.properties.put(entry.getKey(), new Tuple(entry.getValue()));
			}
		}
	}
	
	public void start() {
		StringBuilder insertSb = new StringBuilder();
		StringBuilder valuesSb = new StringBuilder();
		
		insertSb.append("insert into ").append(tableName).append(" (").append(pkIdName);
		valuesSb.append(" values (").append(pkIdSeqName).append(".nextval");
		
		// Columns and placeholders follow the map's iteration order. doMakeupBatchSQL walks the
		// same map, so values line up only while properties is left unchanged after start. For
		// example, table T, pk ID, sequence S and two properties give "insert into T (ID,a,b)
		// values (S.nextval,?,?)".
		for(Entry<String, Tuple> entry : properties.entrySet()) {
			insertSb.append(",").append(entry.getValue().fieldName);
			valuesSb.append(",?");
		}
		insertSb.append(") ");
		
		valuesSb.append(")");
		
		insertSb.append(valuesSb);
		
		updateSql = insertSb.toString();
		
		if(logger.isDebugEnabled())
			logger.debug("makeupSql:" + updateSql);
		executorService = Executors.newScheduledThreadPool(1, new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				return new Thread(r, "DbVOBatchSplitter-thread");
			}
		});
		// The first tick runs at once, then one runs every batchMaxDelay ms. With 5000 ms, a
		// threshold flush at 3000 makes the tick near 5000 skip, and the next tick flushes.
		executorService.scheduleWithFixedDelay(new Runnable () {
			@Override
			public void run() {
				if(System.currentTimeMillis() - lastBatchExecutedTime > batchMaxDelay) {
					doBatchUpdate();
				}
			}
		}, 0, batchMaxDelay, TimeUnit.MILLISECONDS);
	}
	
	public void stop() {
		// Tasks already queued by execute still run after shutdown, while the periodic check
		// stops. The final flush then runs on the caller thread once the scheduler thread has
		// finished.
		executorService.shutdown();
		try {
			executorService.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			logger.error("stop:", e);
		}
		doBatchUpdate();
	}

	private void doBatchUpdate() {
		// 注意lastBatchExecutedTime的更新时机，一定要谨慎处理！
		if(!batchArgs.isEmpty() ) {
			try {
				if(logger.isDebugEnabled())
					logger.debug("do batchUpdate" + batchArgs.size());
				
				List<Object[]> args = batchArgs;
				eventBus.fireEvent(eventRecordVO, updateSql, args);
			} catch (Exception e) {
				logger.error("doBatchUpdate:", e);
			} finally {	// 切记，保证lastBatchExecutedTime的修改
				// A fresh list replaces the old one rather than clearing it, because the list just
				// fired stays with the event's listeners. This also runs on failure, so a failed
				// batch is dropped and the delay is counted again from now.
				batchArgs = new LinkedList<Object[]>();
				lastBatchExecutedTime = System.currentTimeMillis();
			}
		}
	}
	
	private void doMakeupBatchSQL(Object vo) {
		try {	// TODO 性能优化，将反射的属性缓存起来
			Object[] values = new Object[properties.size()];
			int idx = 0;
			for(Entry<String, Tuple> entry : properties.entrySet()) {
				//TODO 需要借助BeanIntrospect以提高性能
				Object value = PropertyUtils.getProperty(vo, entry.getKey());
				int len = entry.getValue().length;
				// Only strings with a positive limit are cut; limit 3 turns "abcdef" into "abc".
				// Other types pass through unchanged.
				if(value instanceof String && len > 0) {
					if(((String)value).length() > len) {
						value = ((String)value).substring(0, len);
					}
				}
				values[idx++] = value;
			}
			batchArgs.add(values);
			if(batchArgs.size() >= batchThreshold) {
				doBatchUpdate();
			}
		} catch (IllegalAccessException e) {
			logger.error("execute:", e);
		} catch (InvocationTargetException e) {
			logger.error("execute:", e);
		} catch (NoSuchMethodException e) {
			logger.error("execute:", e);
		}
	}
	
	@Override
	public void execute(final Object vo) {
		// Row building is moved to the scheduler thread, so only that thread touches batchArgs
		// until stop. start must have run first, because it creates executorService.
		executorService.submit(new Runnable() {
			@Override
			public void run() {
				doMakeupBatchSQL(vo);
			}
		});
	}

	public String getEventRecordVO() {
		return eventRecordVO;
	}

	public void setEventRecordVO(String eventRecordVO) {
		this.eventRecordVO = eventRecordVO;
	}
}
