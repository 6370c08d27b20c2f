/*
 * Decodes one create/update/delete record per call from a BufferedChunkReader, using the table
 * definition to know how many values follow. Each record starts with one operation character: 'T'
 * ends the sequence and yields null, 'D' is a delete carrying key values, and 'U' is an upsert
 * carrying every column value. Each value is framed as a decimal length, a ':' separator, then
 * that many characters. Read failures become NetworkException, interruptions become
 * InterruptedStoreException and malformed prefixes become JsonException.
 */
package com.lanritec.mobile.offline.clientstore.response;

import com.lanritec.mobile.offline.clientstore.control.TableDefinition;
import com.lanritec.mobile.offline.clientstore.httpmapsreplicator.data.CUDRecord;
import com.lanritec.mobile.offline.clientstore.transport.InterruptedStoreException;
import com.lanritec.mobile.offline.clientstore.transport.http.JsonException;
import com.lanritec.mobile.offline.clientstore.transport.http.NetworkException;

import java.io.InterruptedIOException;

public class CudRecordReader
{
    private BufferedChunkReader reader;
    TableDefinition tableMetadata;

    public CudRecordReader(BufferedChunkReader reader, TableDefinition tableMetadata)
    {
        this.reader = reader;
        this.tableMetadata = tableMetadata;
    }

    /**
     * Checks only the failed flag, so at a clean end of stream a short or empty string comes back
     * and callers must check its length.
     */
    private String readChunk(int size) throws InterruptedStoreException, NetworkException
    {
        String result;
        try
        {
            result = reader.readChars(size);
        }
        catch (InterruptedIOException e)
        {
            throw new InterruptedStoreException(e);
        }

        // failed by communication error
        if (reader.hasFailed())
        {
            throw new NetworkException("Broken connection, could not continue processing.");
        }
        return result;
    }

    private int readHeaderLength() throws InterruptedStoreException, NetworkException, JsonException
    {
        try
        {
            int result = reader.readLengthPrefix(true);

            // failed by communication error
            if (reader.hasFailed())
            {
                throw new NetworkException("Broken connection, could not continue processing.");
            }

            return result;
        }
        catch (InterruptedIOException e)
        {
            throw new InterruptedStoreException(e);
        }
        catch (IllegalArgumentException e)
        {
            throw new JsonException("Failed to read header length", e);
        }
    }

    public CUDRecord readRecord() throws InterruptedStoreException, NetworkException, JsonException
    {
        CUDRecord cUDRecord = new CUDRecord(tableMetadata);

        // If the stream has ended this is an empty string, which falls to the default case and
        // raises JsonException.
        String operation = readChunk(1);
        switch (operation)
        {
        case "T":
            return null;

        case "D":
            cUDRecord.setOperation(CUDRecord.Operation.DELETE);
            break;

        case "U":
            cUDRecord.setOperation(CUDRecord.Operation.UPSERT);
            break;

        default:
            throw new JsonException("Not expected record operation: [" + operation + "]");
        }

        // A delete carries only key values, e.g. 1 key out of 5 columns means 1 value; an upsert
        // carries all 5.
        int valuesCount = cUDRecord.getOperation() == CUDRecord.Operation.UPSERT ? tableMetadata.getColumnCount() : tableMetadata.getKeyCount();

        for (int i = 0; i < valuesCount; i++)
        {
            int valueLength = readHeaderLength();
            if (valueLength == -1)
            {
                throw new NetworkException("Not expected end of stream.");
            }

            // skip the separator
            readChunk(1);

            // A zero length stores null, e.g. "0:" adds null, while "3:abc" adds "abc".
            String value = valueLength > 0 ? readChunk(valueLength) : null;
            if (valueLength > 0 && (value == null || value.length() < valueLength))
            {
                throw new NetworkException("Not expected end of stream.");
            }
            cUDRecord.addValue(value);
        }

        return cUDRecord;
    }
}
