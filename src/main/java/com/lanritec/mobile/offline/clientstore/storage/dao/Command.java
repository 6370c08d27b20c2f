/*
 * Base for storage operations run against a StoreRegistry: a subclass overrides execute for side
 * effects or executeForResult to return a value, and the default executeForResult runs execute and
 * returns null.
 */
package com.lanritec.mobile.offline.clientstore.storage.dao;

import com.lanritec.mobile.offline.clientstore.storage.StorageException;

public abstract class Command<T>
{
    public void execute(StoreRegistry storeRegistry) throws StorageException {
        throw new UnsupportedOperationException("Implement either execute or execute for results");
    }

    public T executeForResult(StoreRegistry storeRegistry)  throws StorageException
    {
        execute(storeRegistry);
        return null;
    }
}
