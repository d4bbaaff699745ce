/*
 * Checked exception for the utility's failures, such as a Capability element without a Name; the
 * no-argument constructor supplies a fixed generic message.
 */
package com.ralnoro.batch.appmeta;

public class AppMetaException extends Exception {
	static final long serialVersionUID = 9020001L;
	
	public AppMetaException() {
		super("Generic ApplicationMetadataUtility exception.");
	}
	
	public AppMetaException(String message, Throwable cause) {
		super(message, cause);
	}
	
	public AppMetaException(String message) {
		super(message);
	}
	
	/**
	 * Throwable uses the cause's toString as this exception's message, or null when the cause is
	 * null.
	 */
	public AppMetaException(Throwable cause) {
		super(cause);
	}
}
