/*
 * Keeps synchronization state in the synchronizationinfo table, which uses two fixed ids. Row 0
 * holds the installationId with an empty sync state, and row 1 holds the current synchronization
 * progress. insertInstallationId creates row 0, and promoteInstallationRow copies it into row 1.
 * Most update methods target row 1 with WHERE id = 1, so they change nothing until that row
 * exists. getSyncInfo reads row 1 back into a TransferInfo.
 */
package com.lanritec.mobile.offline.clientstore.storage.dao;

import android.database.Cursor;
import android.database.CursorWrapper;

import com.lanritec.mobile.offline.clientstore.httpmapsreplicator.data.TransferInfo;
import com.lanritec.mobile.offline.clientstore.storage.StorageException;
import com.lanritec.mobile.offline.clientstore.storage.database.Database;

import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

// Class used for accessing the synchronizationinfo table.
public class SyncInfoStore extends DatabaseAccessor
{
    public SyncInfoStore(Database database)
    {
        super(database);
    }

    /**
     * Returns true when row 1 exists and false when the query returns no rows. The final return
     * true is reached only if the cursor reports rows but cannot move to the first one. Exceptions
     * are not caught, so they reach the caller unwrapped.
     */
    public boolean hasSyncInfo()
    {
        Cursor mCursor = null;
        CursorWrapper mCursorWrapper = null;

        try
        {
            String query = "SELECT installationId FROM synchronizationinfo WHERE id = ?";
            mCursor = rawQuery(query, new String[]{String.valueOf(1)});

            mCursorWrapper = new CursorWrapper(mCursor);
            if (mCursorWrapper.moveToFirst())
            {
                return true;
            }
            else if (mCursorWrapper.getCount() == 0)
            {
                return false;
            }
        }
        finally
        {
            if (mCursorWrapper != null && !mCursorWrapper.isClosed())
            {
                mCursorWrapper.close();
            }
        }

        return true;
    }

    /**
     * A full sync also writes smartStamp. Any other sync leaves the stored smartStamp unchanged.
     * Both statements update only row 1.
     */
    public void saveSyncInfo(TransferInfo syncInfo)
    {
        String query;
        Object[] values;
        if (syncInfo.isFullSync())
        {
            query = "UPDATE synchronizationinfo SET synchronizationId = ?, synchronizationTimestamp = ?, expectedItemNumber = ?, currentItemNumber = ?, currentReadBytes = ?, currentHandle = ?, currentType = ?, lastSyncType = ?, smartStamp = ? WHERE id = 1";
            values = toValues(syncInfo, true);
        }
        else
        {
            query = "UPDATE synchronizationinfo SET synchronizationId = ?, synchronizationTimestamp = ?, expectedItemNumber = ?, currentItemNumber = ?, currentReadBytes = ?, currentHandle = ?, currentType = ?, lastSyncType = ? WHERE id = 1";
            values = toValues(syncInfo, false);
        }

        execute(query, values, 103);
    }

    /**
     * The order of the values must match the placeholder order in saveSyncInfo's statements.
     * lastSyncType is stored as 1 for a full sync and 2 otherwise, and getSyncInfo treats only 1
     * as full.
     */
    private Object[] toValues(TransferInfo syncInfo, boolean includeSmartStamp)
    {
        List<Object> values = new ArrayList<>();
        values.add(syncInfo.getSynchronizationId());
        values.add(syncInfo.getSynchronizationTimestamp());
        values.add(syncInfo.getExpectedItemNumber());
        values.add(syncInfo.getCurrentItemNumber());
        values.add(syncInfo.getCurrentReadBytes());
        values.add(syncInfo.getCurrentHandle());
        values.add(syncInfo.getCurrentType());
        values.add(syncInfo.isFullSync() ? 1 : 2);
        if (includeSmartStamp && syncInfo.getSmartStamp() != null)
        {
            values.add(syncInfo.getSmartStamp());
        }
        return values.toArray(new Object[values.size()]);
    }

    /**
     * Updates only the progress columns and the transmission format of row 1, leaving the sync id,
     * timestamp and type unchanged.
     */
    public void updateProgress(int currentItemNumber, int readBytes, String currentHandle, String currentType, String transmissionFormat)
    {
        String query = "UPDATE synchronizationinfo SET currentItemNumber = ?, currentReadBytes = ?, currentHandle = ?, currentType = ?, currentTransmissionFormat = ? WHERE id = 1";

        execute(query, new Object[]{currentItemNumber, readBytes, currentHandle, currentType, transmissionFormat}, 103);
    }

    public void deleteSyncInfo(int id)
    {
        String query = "DELETE FROM synchronizationinfo WHERE id = ?";

        execute(query, new Object[]{id}, 104);
    }

    /**
     * Returns null when row 1 does not exist. Otherwise every listed column is copied into a new
     * TransferInfo.
     */
    @SneakyThrows
    public TransferInfo getSyncInfo()
    {
        TransferInfo syncInfo = null;
        Cursor mCursor = null;
        CursorWrapper mCursorWrapper = null;
        try
        {
            String query = "SELECT synchronizationId, synchronizationTimestamp, expectedItemNumber, currentItemNumber, currentReadBytes, currentHandle, currentType, lastSyncType, smartStamp, currentCUDKey, currentTransmissionFormat FROM synchronizationinfo WHERE id = 1";

            mCursor = rawQuery(query, null);

            mCursorWrapper = new CursorWrapper(mCursor);
            if (mCursorWrapper.moveToFirst() && !mCursorWrapper.isAfterLast())
            {
                syncInfo = new TransferInfo();
                syncInfo.setSynchronizationId(mCursorWrapper.getString(mCursorWrapper.getColumnIndex("synchronizationId")));
                syncInfo.setSynchronizationTimestamp(mCursorWrapper.getLong(mCursorWrapper.getColumnIndex("synchronizationTimestamp")));
                syncInfo.setExpectedItemNumber(mCursorWrapper.getInt(mCursorWrapper.getColumnIndex("expectedItemNumber")));
                syncInfo.setCurrentItemNumber(mCursorWrapper.getInt(mCursorWrapper.getColumnIndex("currentItemNumber")));
                syncInfo.setCurrentReadBytes(mCursorWrapper.getInt(mCursorWrapper.getColumnIndex("currentReadBytes")));
                syncInfo.setCurrentHandle(mCursorWrapper.getString(mCursorWrapper.getColumnIndex("currentHandle")));
                syncInfo.setCurrentType(mCursorWrapper.getString(mCursorWrapper.getColumnIndex("currentType")));
                syncInfo.setTransmissionFormat(mCursorWrapper.getString(mCursorWrapper.getColumnIndex("currentTransmissionFormat")));
                // Maps any stored value other than 1 to a non-full sync. This includes the 0 that
                // insertInstallationId writes and the 2 that toValues writes.
                syncInfo.setFullSync(mCursorWrapper.getInt(mCursorWrapper.getColumnIndex("lastSyncType")) == 1);
                syncInfo.setSmartStamp(mCursorWrapper.getLong(mCursorWrapper.getColumnIndex("smartStamp")));
                syncInfo.setCurrentCudKey(mCursorWrapper.getString(mCursorWrapper.getColumnIndex("currentCUDKey")));
            }
        }
        catch (Exception e)
        {
            throw new StorageException(e);
        }
        finally
        {
            if (mCursorWrapper != null && !mCursorWrapper.isClosed())
            {
                mCursorWrapper.close();
            }
        }
        
        return syncInfo;
    }

    /**
     * Reads the installationId from row 0, not row 1. Returns null when row 0 is missing.
     */
    public String getInstallationId()
    {
        Cursor mCursor = null;
        CursorWrapper mCursorWrapper = null;
        String installationId = null;
        try
        {
            String query = "SELECT installationId FROM synchronizationinfo WHERE id = ?";
            mCursor = rawQuery(query, new String[]{String.valueOf(0)});

            mCursorWrapper = new CursorWrapper(mCursor);
            if (mCursorWrapper.moveToFirst() && !mCursorWrapper.isAfterLast())
            {
                installationId = mCursorWrapper.getString(mCursorWrapper.getColumnIndex("installationId"));
            }
        }
        finally
        {
            if (mCursorWrapper != null && !mCursorWrapper.isClosed())
            {
                mCursorWrapper.close();
            }
        }

        return installationId;
    }

    // copies the row of id 0 into a new row of id 1
    public void promoteInstallationRow()
    {
        // The SELECT supplies the constant 1 as the new id, so each listed column of row 0 is
        // carried over and row 0 itself is kept. If row 0 is missing, nothing is inserted.
        String query = "INSERT INTO synchronizationinfo (id, installationId, synchronizationId, synchronizationTimestamp, expectedItemNumber, currentItemNumber, currentReadBytes, currentHandle, currentType, smartStamp, lastSyncType, currentCUDKey) SELECT 1, installationId, synchronizationId, synchronizationTimestamp, expectedItemNumber, currentItemNumber, currentReadBytes, currentHandle, currentType, smartStamp, lastSyncType, currentCUDKey FROM synchronizationinfo WHERE id = 0";
        execute(query, null, 102);
    }

    // inserts the row of id 0 with the installationId and an empty synchronization state
    public void insertInstallationId(String installationId)
    {
        // The fixed values give a lastSyncType of 0, which getSyncInfo reads as a non-full sync.
        String query = "INSERT INTO synchronizationinfo (id, installationId, synchronizationId, synchronizationTimestamp, expectedItemNumber, currentItemNumber, currentReadBytes, currentHandle, currentType, smartStamp, lastSyncType, currentCUDKey) VALUES (0, ?, null, 0, 0, 0, 0, null, null, 0, 0, null)";
        execute(query, new String[]{installationId}, 102);
    }

    /**
     * Writes a default-constructed TransferInfo into row 1 through saveSyncInfo. Which statement
     * runs, and whether smartStamp is written, depends on that object's isFullSync.
     */
    public void resetSyncInfo()
    {
        TransferInfo emptySyncInfo = new TransferInfo();
        saveSyncInfo(emptySyncInfo);
    }

    public void updateCudKey(String cudKey)
    {
        String query = "UPDATE synchronizationinfo SET currentCUDKey = ? WHERE id = 1";
        execute(query, new Object[]{cudKey}, 103);
    }

    public void updateItemNumber(int itemNumber)
    {
        String query = "UPDATE synchronizationinfo SET currentItemNumber = ? WHERE id = 1";
        execute(query, new Object[]{itemNumber}, 103);
    }

    /**
     * Moves a row to a new id. For example, updateId(1, 0) turns row 0 into row 1, and after that
     * getInstallationId finds no row 0.
     */
    public void updateId(int newId, int currentId)
    {
        String query = "UPDATE synchronizationinfo SET id = ? WHERE id = ?";
        execute(query, new Object[]{newId, currentId}, 103);
    }

    /**
     * Changes only the synchronization id and timestamp of row 1, leaving its progress columns as
     * they are.
     */
    public void updateSynchronizationId(String syncId, long timestamp)
    {
        String query = "UPDATE synchronizationinfo SET synchronizationId = ?, synchronizationTimestamp = ? WHERE id = 1";
        execute(query, new Object[]{syncId, timestamp}, 103);
    }
}
