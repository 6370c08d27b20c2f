package com.lanritec.mobile.offline.clientstore.storage;

import com.lanritec.mobile.offline.clientstore.transport.ClientStoreException;

/**
 * Exception thrown when database operation cannot be performed.
 */
public class DatabaseException extends ClientStoreException {
	
	/**
	 * Creates new instance of the {@link DatabaseException} class.
	 * 
	 * @param description The exception description text.
	 */
	public DatabaseException(final String description) {
		super(description);
	}
}
