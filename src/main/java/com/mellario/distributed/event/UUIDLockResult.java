/*
 * Mutable LockResult that also carries a UUID identification; each setter returns this, so a
 * result can be built in one chained expression.
 */
package com.mellario.distributed.event;

import com.mellario.util.MutableIdentifyable;

import java.util.UUID;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class UUIDLockResult implements MutableIdentifyable, LockResult {
	
	/**
	 * Defaults to acquired, so a result built without setResult reports success.
	 */
	private int result = LockResult.LOCK_ACQUIRED;
	private String resName = null;
	private Throwable exception = null;
	private String lockedId = null;
	
	public UUIDLockResult setLockedId(String lockedId) {
		this.lockedId = lockedId;
		return this;
	}

	public UUIDLockResult setResName(String resName) {
		this.resName = resName;
		return this;
	}

	public UUIDLockResult setException(Throwable e) {
		this.exception = e;
		return this;
	}

	public UUIDLockResult setResult(int r) {
		this.result = r;
		return this;
	}
	
	public Throwable getException() {
		return this.exception;
	}
	@Override
	public String getResourceName() {
		return this.resName;
	}
	
	@Override
	public int getResult() {
		return this.result;
	}

	/**
	 * Set only through setIdentification; getIdentification throws NullPointerException until then
	 * because it calls id.toString().
	 */
	private UUID id;
	@Override
	public void setIdentification(UUID id) {
		// Round-trips through the string form, so the stored UUID is a separate instance from the
		// argument.
		this.id = UUID.fromString(id.toString());
	}

	@Override
	public UUID getIdentification() {
		return UUID.fromString(id.toString());
	}

	@Override
	public String getLockedId() {
		return this.lockedId;
	}
	
	public String toString() {
		return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
	}
}
