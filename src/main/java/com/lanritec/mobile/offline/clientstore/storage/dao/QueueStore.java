/*
 * Reads and writes the queue table of pending actions, the queue_referenced_data links between
 * queue rows and file references, and the uploads table, using the query helpers inherited from
 * DatabaseAccessor. To add an action, the code inserts a row and then reads max(id) back as the
 * new queue id, so no other insert into queue may happen between those two steps. The count and
 * list queries share buildWhereClause, where a null flag means that column is not filtered. Cursor
 * reads close their cursors in finally, and most of them wrap failures in StorageException.
 */
package com.lanritec.mobile.offline.clientstore.storage.dao;

import android.database.Cursor;
import android.database.CursorWrapper;

import com.lanritec.mobile.offline.clientstore.model.Action;
import com.lanritec.mobile.offline.clientstore.model.QueuedAction;
import com.lanritec.mobile.offline.clientstore.storage.DatabaseException;
import com.lanritec.mobile.offline.clientstore.storage.StorageException;
import com.lanritec.mobile.offline.clientstore.storage.database.Database;

import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

// Class used for accessing the queue and uploads tables.
public class QueueStore extends DatabaseAccessor
{
    public QueueStore(Database database)
    {
        super(database);
    }

    /**
     * Returns the highest queue id as a string, which callers take to be the row they just
     * inserted; on an empty table max(id) still yields one row, whose value is SQL NULL.
     */
    private String getLastQueueId() throws StorageException
    {
        Cursor mCursor = null;
        CursorWrapper mCursorWrapper = null;
        String id = null;

        try
        {
            // get id of last queue entry that was just added
            String query = "SELECT max(id) as lastid FROM queue";
            mCursor = rawQuery(query, null);

            mCursorWrapper = new CursorWrapper(mCursor);

            if (mCursorWrapper.moveToFirst() && !mCursorWrapper.isAfterLast())
            {
                int index = mCursorWrapper.getColumnIndex("lastid");
                id = mCursorWrapper.getString(index);
            }
        }
        catch (Exception e)
        {
            throw new StorageException(e);
        }
        finally
        {
            // Closing the wrapper also closes the cursor it wraps, so mCursor is not closed on its
            // own here.
            if (mCursorWrapper != null && !mCursorWrapper.isClosed())
            {
                mCursorWrapper.close();
            }
        }

        return id;
    }

    /**
     * SneakyThrows lets the checked StorageException escape without a throws clause. Each boolean
     * flag is stored as 1 or 0, so silent=true, lax=false, negligible=true is stored as 1, 0, 1.
     */
    @SneakyThrows
    public int addAction(Action action)
    {
        String fileid;
        try
        {
            String query = "INSERT INTO queue (metadata, data, isSilent, isLax, isNegligible) VALUES (?,?,?,?,?)";

            // insert the action into the queue and get the auto generated queue id
            execute(query, new Object[] {action.getMetadataJson(),
                                              action.getDataJson(),
                                              (action.isSilent()) ? 1 : 0,
                                              (action.isLax()) ? 1 : 0,
                                              (action.isNegligible()) ? 1 : 0}, 102);

            // This must run right after the insert. If it returns null, Integer.parseInt below
            // throws NumberFormatException, and that exception is not wrapped because it is thrown
            // outside the try.
            fileid = getLastQueueId();
        }
        catch (Exception e)
        {
            throw new StorageException(e);
        }

        return Integer.parseInt(fileid);
    }

    /**
     * Runs three writes in order: the queue row, its link to fileHandle, and an upload entry for
     * the file. This insert sets only metadata and data, so the flag columns are not written here.
     * Any failure along the way is rethrown as StorageException.
     */
    @SneakyThrows
    public int addActionWithFile(Action action, String fileHandle)
    {
        // add queue record
        String queueId;
        try
        {
            String query = "INSERT INTO queue (metadata, data) VALUES (?,?)";

            // insert the action into the queue and get the auto generated queue id
            execute(query, new String[]{action.getMetadataJson(),
                action.getDataJson()}, 102);

            queueId = getLastQueueId();
            // The link row needs a real queue id, so the method stops here before writing anything
            // that refers to the file.
            if (queueId == null)
            {
                throw new StorageException("Cannot find action that was just added.");
            }

            // insert the link between the file and the queue item
            query = "INSERT INTO queue_referenced_data (queueId, fileReferenceId) VALUES (?,?)";
            execute(query, new String[]{queueId, fileHandle}, 102);

            // and finally, add file to upload queue
            addUpload(fileHandle);
        }
        catch (Exception e)
        {
            throw new StorageException(e);
        }

        return Integer.parseInt(queueId);
    }

    /**
     * Reports whether a queue row with the given id exists. It selects a constant, so no column
     * values are read.
     */
    public boolean actionExists(String actionid) throws StorageException {
        String query = "SELECT 1 FROM queue WHERE id = ?";

        Cursor mCursor = null;
        CursorWrapper mCursorWrapper = null;
        try
        {
            mCursor = rawQuery(query, new String[]{actionid});

            mCursorWrapper = new CursorWrapper(mCursor);
            if (mCursorWrapper.moveToFirst() && !mCursorWrapper.isAfterLast())
            {
                return true;
            }

            return false;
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
    }

    /**
     * Returns the row's metadata and data joined by the four literal characters backslash, n,
     * backslash, n. The escaped backslashes mean this is not two line breaks. If a row exists but
     * both columns are NULL, the result is the string "null\\n\\nnull" rather than an error.
     */
    @SneakyThrows
    public String getActionData(String actionid)
    {
        String data = null;
        Cursor mCursor = null;
        CursorWrapper mCursorWrapper = null;
        try
        {
            String query = "SELECT metadata, data FROM queue WHERE id = ?";
            mCursor = rawQuery(query, new String[]{actionid});

            mCursorWrapper = new CursorWrapper(mCursor);
            if (mCursorWrapper.moveToNext())
            {
                int metadataIndex = mCursorWrapper.getColumnIndex("metadata");
                int dataIndex = mCursorWrapper.getColumnIndex("data");
                data = mCursorWrapper.getString(metadataIndex) + "\\n\\n"
                        + mCursorWrapper.getString(dataIndex);
            }
        }
        catch (Exception e)
        {
            throw new StorageException(e);
        }
        finally
        {
            // Closes the wrapper and also the cursor. The second close acts on an already-closed
            // cursor.
            if (mCursorWrapper != null)
            {
                mCursorWrapper.close();
            }

            if (mCursor != null)
            {
                mCursor.close();
            }
        }

        // no row was found for the given id
        if (data == null)
        {
            // This is thrown after the try block, so it reaches the caller as DatabaseException
            // and is not wrapped in StorageException.
            throw new DatabaseException("Action not exists.");
        }

        return data;
    }

    /**
     * Builds a filter from whichever flags are non-null and writes them as literal 0 or 1, so no
     * bind arguments are needed. For example, isLax=true, isSilent=null and isNegligible=false
     * give " WHERE isLax=1 AND isNegligible=0". When all three are null, the result is an empty
     * string.
     */
    private String buildWhereClause(Boolean isLax, Boolean isSilent, Boolean isNegligible)
    {
        StringBuilder whereClauseBuilder = new StringBuilder();
        if (isLax != null || isSilent != null || isNegligible != null)
        {
            whereClauseBuilder.append(" WHERE");
            if (isLax != null)
            {
                whereClauseBuilder.append(" ");
                whereClauseBuilder.append("isLax");
                whereClauseBuilder.append("=");
                whereClauseBuilder.append(isLax ? 1 : 0);
                whereClauseBuilder.append(" AND");
            }
            if (isSilent != null)
            {
                whereClauseBuilder.append(" ");
                whereClauseBuilder.append("isSilent");
               whereClauseBuilder.append("=");
                whereClauseBuilder.append(isSilent ? 1 : 0);
                whereClauseBuilder.append(" AND");
            }
            if (isNegligible != null)
            {
                whereClauseBuilder.append(" ");
                whereClauseBuilder.append("isNegligible");
                whereClauseBuilder.append("=");
                whereClauseBuilder.append(isNegligible ? 1 : 0);
                whereClauseBuilder.append(" AND");
            }
            // Each condition is followed by " AND", so the last one is cut off. In the example
            // above, " WHERE isLax=1 AND isNegligible=0 AND" becomes " WHERE isLax=1 AND
            // isNegligible=0".
            whereClauseBuilder = new StringBuilder(whereClauseBuilder.substring(0, whereClauseBuilder.length() - " AND".length()));
        }

        return whereClauseBuilder.toString();
    }

    /**
     * Counts the queue rows that match the optional flag filters. COUNT(*) returns exactly one row
     * even when nothing matches, so a different row count means the query itself misbehaved. This
     * method has no catch, so exceptions from rawQuery reach the caller unwrapped.
     */
    public long countActions(Boolean isLax, Boolean isSilent, Boolean isNegligible) throws StorageException
    {
        Cursor cursor = null;
        CursorWrapper cursorWrapper = null;
        try {
            String query = "SELECT COUNT(*) AS actionscount FROM queue";
            query += buildWhereClause(isLax, isSilent, isNegligible);

            cursor = rawQuery(query, null);
            cursorWrapper = new CursorWrapper(cursor);
            int rowCount = cursorWrapper.getCount();
            if (rowCount != 1) {
                throw new StorageException("Can't count queued actions. Reason: 1 row was expected but got " + rowCount);
            }

            if (cursorWrapper.moveToFirst()) {
                return cursorWrapper.getLong(0);
            }
        } finally {
            if (cursorWrapper != null) {
                cursorWrapper.close();
            }

            if (cursor != null) {
                cursor.close();
            }
        }

        // Reached only if the single expected row could not be positioned.
        throw new StorageException("Can't count queued actions.");
    }

    /**
     * Marks as invalid every queue row linked to fileHandle through queue_referenced_data. If the
     * file has no links, no row changes.
     */
    public void invalidateActionsByFile(String fileHandle)
    {
        String query = "UPDATE queue SET invalid = 1 WHERE id IN (SELECT queueid FROM queue_referenced_data WHERE fileReferenceId = ?)";
        execute(query, new String[]{fileHandle}, 103);
    }

    /**
     * Lists queued actions that match the optional flag filters, in ascending id order. When
     * includeData is false, the data column is not selected and each QueuedAction gets null data.
     */
    public List<QueuedAction> getActions(boolean includeData, Boolean isLax, Boolean isSilent, Boolean isNegligible) throws StorageException
    {
        List<QueuedAction> retVal = new ArrayList<>();

        Cursor mCursor = null;
        CursorWrapper mCursorWrapper = null;
        try
        {
            String query = "SELECT id, metadata, ";
            // The data column is read further down only under this same flag. Without it,
            // getColumnIndex("data") would not find the column.
            if (includeData) {
                query += "data, ";
            }
            query += "forwarded FROM queue";

            query += buildWhereClause(isLax, isSilent, isNegligible);
            query += " ORDER BY id ASC";

            mCursor = rawQuery(query, null);
            mCursorWrapper = new CursorWrapper(mCursor);
            while (mCursorWrapper.moveToNext())
            {
                long id = mCursorWrapper.getLong(mCursorWrapper.getColumnIndex("id"));
                String metadata = mCursorWrapper.getString(mCursorWrapper.getColumnIndex("metadata"));
                QueuedAction queuedAction;
                if (includeData) {
                    String data = mCursorWrapper.getString(mCursorWrapper.getColumnIndex("data"));
                    queuedAction = new QueuedAction(id, metadata, data, mCursorWrapper.getInt(mCursorWrapper.getColumnIndex("forwarded")));
                } else {
                    queuedAction = new QueuedAction(id, metadata, null, mCursorWrapper.getInt(mCursorWrapper.getColumnIndex("forwarded")));
                }

                retVal.add(queuedAction);
            }
        }
        catch (Exception e)
        {
            throw new StorageException(e);
        }
        finally
        {
            if (mCursorWrapper != null) 
            {
                mCursorWrapper.close();
            }

            if (mCursor != null) 
            {
                mCursor.close();
            }
        }

        return retVal;
    }

    /**
     * Adds a row for the file reference with status "queued". This runs on every call, so calling
     * it twice adds two rows.
     */
    public void addUpload(String fileReferenceId)
    {
        String query = "INSERT INTO uploads (fileReferenceId, status) VALUES (?,?)";
        execute(query, new String[]{fileReferenceId, "queued"}, 102);
    }

    /**
     * Deletes every upload row for the reference, including duplicates.
     */
    public void removeUpload(String fileReferenceId)
    {
        String query = "DELETE FROM uploads WHERE fileReferenceId = ?";

         execute(query, new String[]{fileReferenceId}, 104);
    }
}
