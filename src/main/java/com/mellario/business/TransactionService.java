package com.mellario.business;

import com.mellario.util.Transformer;

/**
 * The status is read after transform and may be null.
 */
public interface TransactionService extends Transformer<Object, Object> {

	/**
	 * 
	 * @return transactionStatus ,maybe return null!
	 */
	public Object getTransactionStatus();
}
