/*
 * Store-level error that carries a message and, optionally, a causing throwable up through the
 * ClientStoreException type.
 */
package com.lanritec.mobile.offline.clientstore.errors;

import com.lanritec.mobile.offline.clientstore.transport.ClientStoreException;

public class StoreException extends ClientStoreException
{
    public StoreException(String string)
    {
        super(string);
    }

    public StoreException(String string, Throwable throwable)
    {
        super(string, throwable);
    }

}
