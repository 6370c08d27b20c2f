package com.lanritec.mobile.offline.clientstore.storage;

import com.lanritec.mobile.offline.clientstore.transport.ClientStoreException;

/**
 * Exception thrown when database operation cannot be performed.
 */
public class DatabaseException extends ClientStoreException {

	/** Error code of a database that was closed by a logoff. */
	public static final int DATABASE_CLOSED = 0;

	/** Error code of any other database failure. */
	public static final int DATABASE_ERROR = 1;

	private final int errorCode;
	
	/**
	 * Creates new instance of the {@link DatabaseException} class.
	 * 
	 * @param description The exception description text.
	 */
	public DatabaseException(final String description) {
		this(description, DATABASE_ERROR);
	}

	/**
	 * Creates new instance with one of the error codes above.
	 */
	public DatabaseException(final String description, final int errorCode) {
		super(description);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
