/*
 * Writes selected properties of a bean as one row into a Cassandra column family, keyed by the
 * bean's key property. start must run first to borrow a client and open the keyspace that execute
 * writes through, and stop releases that keyspace. When super-column properties are configured the
 * columns go under one super column named from them; otherwise they are written as plain columns.
 */
package com.mellario.cassandra;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.prettyprint.cassandra.service.CassandraClient;
import me.prettyprint.cassandra.service.CassandraClientPool;
import me.prettyprint.cassandra.service.CassandraClientPoolFactory;
import me.prettyprint.cassandra.service.Keyspace;
import me.prettyprint.cassandra.service.PoolExhaustedException;
import me.prettyprint.cassandra.utils.StringUtils;

import org.apache.cassandra.service.Column;
import org.apache.cassandra.service.SuperColumn;
import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.collections.Closure;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CassandraAppender implements Closure {
	private static final Logger logger = LoggerFactory.getLogger(CassandraAppender.class);
	private String urlPort;
	private String keyspace;
	private String columnFamily;
	private String keyProperty;
	/**
	 * super-column name. Like a composite name.Like a folder.
	 */
	private String superColumnProperties[] = new String[0];
	/**
	 * column need to append. (bean property-->cassandra name)
	 */
	private Map<String, String> columnProperties = new HashMap<String,String>();
	
	private CassandraClientPool pool;
	private Keyspace ks;

	@Override
	public void execute(Object input){
		try{
			String key = BeanUtils.getProperty(input, keyProperty);
			// Example: super-column properties ["region", "shop"] holding "north" and "7" give
			// "north-7", since each pass prepends the name so far plus a hyphen; with none
			// configured the name stays null and the plain branch is used.
			String superColumnName = null;
			String prefix = "";
			for(String property : superColumnProperties){
				superColumnName = prefix + BeanUtils.getProperty(input, property);
				prefix = superColumnName + "-";
			}
			List<Column> columnList = new ArrayList<Column>();
			for(Map.Entry<String, String> entry : columnProperties.entrySet()){
				Object val = PropertyUtils.getProperty(input, entry.getKey());
				// Properties whose value is null get no column.
				if(null == val){
					//ingore null object.
					continue;
				}
				String value ;
				if(val instanceof Date){
					// Dates are stored as epoch milliseconds in decimal text; other values use
					// toString.
					value = Long.toString(((Date)val).getTime());
				}else{
					value = val.toString();
				}
				// The column name is the mapped Cassandra name, not the bean property, and its
				// timestamp is the time the column is built.
				Column column = new Column(StringUtils.bytes(entry.getValue()), StringUtils.bytes(value), System.currentTimeMillis());
				columnList.add(column);
			}
			if(null!= superColumnName){
				SuperColumn superColumn = new SuperColumn();
				superColumn.setName(StringUtils.bytes(superColumnName));
				superColumn.setColumns(columnList);
				Map<String, List<SuperColumn>> superColumnMap = new HashMap<String, List<SuperColumn>>();  
				List<SuperColumn> superColumnList = new ArrayList<SuperColumn>();  
				superColumnList.add(superColumn);
				superColumnMap.put(columnFamily,superColumnList);
				ks.batchInsert(key, null, superColumnMap);
			}else{
				Map<String, List<Column>> columnMap = new HashMap<String, List<Column>>();
				columnMap.put(columnFamily, columnList);
				ks.batchInsert(key, columnMap, null);
			}
		}catch(Exception e){
			// Every failure is logged with the input and swallowed, so callers are not told the
			// write failed.
			logger.error("execute:"+input,e);
		}
	}
	
	public void start() throws IllegalStateException, PoolExhaustedException, Exception{
		pool = CassandraClientPoolFactory.INSTANCE.get();
		CassandraClient client = pool.borrowClient(urlPort);
		ks = client.getKeyspace(keyspace);
	}
	
	public void stop()throws Exception{
		if(null!=pool && null!=ks){
			pool.releaseKeyspace(ks);
		}
		
	}

	public String getUrlPort() {
		return urlPort;
	}

	public void setUrlPort(String urlPort) {
		this.urlPort = urlPort;
	}

	public String getKeyspace() {
		return keyspace;
	}

	public void setKeyspace(String keyspace) {
		this.keyspace = keyspace;
	}

	public String getKeyProperty() {
		return keyProperty;
	}

	public void setKeyProperty(String keyProperty) {
		this.keyProperty = keyProperty;
	}
	public String getColumnFamily() {
		return columnFamily;
	}
	public void setColumnFamily(String columnFamily) {
		this.columnFamily = columnFamily;
	}
	public List<String> getSuperColumnProperties() {
		return Arrays.asList(superColumnProperties);
	}
	public void setSuperColumnProperties(List<String> superColumnProperties) {
		// The order of the list is the order in which the names are joined.
		this.superColumnProperties = superColumnProperties.toArray(new String[0]);
	}
	public Map<String, String> getColumnProperties() {
		return Collections.unmodifiableMap(columnProperties);
	}

	public void setColumnProperties(Map<String, String> columnProperties) {
		this.columnProperties.clear();
		for(Map.Entry<String, String> entry : columnProperties.entrySet()){
			// Entries with a null Cassandra name are dropped while copying.
			if(null != entry.getValue()){
				this.columnProperties.put(entry.getKey(),entry.getValue());
			}
		}
	}
}
