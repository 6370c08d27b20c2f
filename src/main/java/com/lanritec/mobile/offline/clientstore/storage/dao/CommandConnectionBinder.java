/*
 * Gives a StoreRegistry its DatabaseProvider by assigning the registry's field directly, which
 * overwrites any provider set earlier.
 */
package com.lanritec.mobile.offline.clientstore.storage.dao;

import com.lanritec.mobile.offline.clientstore.storage.database.DatabaseProvider;

public final class CommandConnectionBinder
{
    public static void bindConnection(StoreRegistry target, DatabaseProvider databaseProvider)
    {
        target.databaseProvider = databaseProvider;
    }
}
