package com.lanritec.mobile.offline.clientstore.sync.replication;

import com.lanritec.mobile.offline.clientstore.httpmapsreplicator.data.CUDRecord;
import com.lanritec.mobile.offline.clientstore.httpmapsreplicator.operation.data.ReplicatedQueryTable;
import com.lanritec.mobile.offline.clientstore.storage.ClientStorage;
import com.lanritec.mobile.offline.clientstore.transport.ClientStoreException;
import com.lanritec.mobile.offline.clientstore.transport.InterruptedStoreException;
import com.lanritec.mobile.offline.clientstore.transport.http.NetworkException;
import com.lanritec.mobile.offline.clientstore.batch.TableBatch;
import com.lanritec.mobile.offline.clientstore.response.BufferedChunkReader;
import com.lanritec.mobile.offline.clientstore.response.CudRecordReader;
import com.lanritec.mobileclient.sdk.log.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * This class modifies data inside the client database. It reads records received from the remote server,
 * groups them into batches and saves them into the appropriate tables.
 */
public class RecordBatchApplier
{
  /**
   * The tag is kept as this literal string; log filtering matches on it exactly.
   */
  private static final String logTag = "com.lanritec.mobile.offline.clientstore.x.g.a";

  public RecordBatchApplier()
  {
    // Intentional empty body
  }

  /**
   * This method retrieves the replicated table definition of a given data page.
   *
   * @param clientStorage storage holding the table definitions
   * @param dataPage name of the data page
   * @param useCache passed on to the storage lookup
   * @return returns the table definition
   * @throws ClientStoreException when schema could not be found
   */
  private ReplicatedQueryTable findQueryTable(final ClientStorage clientStorage,
                                              final String dataPage,
                                              final boolean useCache)
      throws ClientStoreException
  {
    ReplicatedQueryTable queryTable = clientStorage.getQueryTable(dataPage, useCache);
    if (queryTable != null)
    {
      return queryTable;
    }
    else
    {
      throw new ClientStoreException("Could not find schema definition for datapage: " + dataPage);
    }
  }

  private static void checkInterrupted() throws InterruptedStoreException
  {
    if (Thread.interrupted())
    {
      throw new InterruptedStoreException();
    }
  }

  /**
   * This method continuously loops through the stream and saves the records in batches of up to 100.
   *
   * @param dataChunk object that contains information about delivery of data chunk
   * @param reader represents a stream that reads data from buffer
   * @return returns false if reading a record failed, true otherwise
   * @throws ClientStoreException when the table definition is missing or saving fails
   */
  public boolean applyRecords(final TableBatch dataChunk, final BufferedChunkReader reader,
                              final ClientStorage clientStorage,
                              int index, boolean useCache)
      throws ClientStoreException
  {
    CUDRecord record;
    // Checking before the schema lookup lets a pending interrupt stop the work before any table is
    // touched.
    checkInterrupted();
    ReplicatedQueryTable queryTable = findQueryTable(clientStorage, dataChunk.tableName, useCache);
    final CudRecordReader recordReader = new CudRecordReader(reader, queryTable.getStore());
    List<CUDRecord> records = new ArrayList<>();
    int total = 0;
    NetworkException errorException = null;
    do
    {
      // Thread.interrupted() clears the flag, so an interrupt is reported once, as
      // InterruptedStoreException.
      checkInterrupted();
      record = null;
      try
      {
        record = recordReader.readRecord();
      }
      catch (final NetworkException normal)
      {
        // A read failure ends the loop like end of stream, so records already read are still saved
        // before returning false.
        errorException = normal;
      }
      if (record != null)
      {
        records.add(record);
      }
      // Flush when the batch reaches 100, or when the stream ends with records pending. For
      // example, 250 records are saved as 100, 100 and 50.
      if (records.size() >= 100 || (record == null && !records.isEmpty()))
      {
        clientStorage.saveRecords(queryTable, records, index);
        total += records.size();

        Logger.debug(logTag, "Processing " +
            queryTable.getStore().getName() + " table. Number of records applied:  " + total);

        records = new ArrayList<>();
      }
    }
    while (record != null);
    if (errorException != null)
    {
      // The reader is closed only on failure; on success it stays open for the caller.
      reader.close();
      return false;
    }

    // The limit moves past this chunk only after every record was saved without a read error, so a
    // failed chunk is not marked done.
    clientStorage.resetCheckpoint(index + 1);

    return true;
  }
}
