/*
 * Outcome of locking a named resource: acquired, blocked or failed code, plus the locked id and
 * any exception.
 */
package com.mellario.distributed.event;

public interface LockResult {
	public static final int LOCK_ACQUIRED = 0;
	public static final int LOCK_BLOCKED = 1;
	public static final int LOCK_FAILED = 2;
	
	public String getResourceName();
	public String getLockedId();
	public int getResult();
	public Throwable getException();
}
