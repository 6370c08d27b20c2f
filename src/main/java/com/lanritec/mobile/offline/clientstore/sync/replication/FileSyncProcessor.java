package com.lanritec.mobile.offline.clientstore.sync.replication;

import com.lanritec.mobile.offline.clientstore.control.ClientStoreSettings;
import com.lanritec.mobile.offline.clientstore.httpmapsreplicator.data.ActionChunk;
import com.lanritec.mobile.offline.clientstore.httpmapsreplicator.data.TransferInfo;
import com.lanritec.mobile.offline.clientstore.app.injection.ClientStoreHolder;
import com.lanritec.mobile.offline.clientstore.storage.ClientStorage;
import com.lanritec.mobile.offline.clientstore.storage.StorageException;
import com.lanritec.mobile.offline.clientstore.transport.ClientStoreException;
import com.lanritec.mobile.offline.clientstore.transport.InterruptedStoreException;
import com.lanritec.mobile.offline.clientstore.errors.ClientStoreFiles;
import com.lanritec.mobile.offline.clientstore.transport.http.JsonException;
import com.lanritec.mobile.offline.clientstore.response.BufferedChunkReader;
import com.lanritec.mobileclient.sdk.log.Logger;

import java.io.InterruptedIOException;

public class FileSyncProcessor
{
  /**
   * This field is set by injection in the constructor, or by OperationListenerSetter.
   */
  ClientStoreFiles operationListener;

  /**
   * This field holds state for the current item only, and is set in processTextOperation before
   * processChunk reads it. Instances are not safe to share across concurrent syncItem calls.
   */
  private int offset;

  public FileSyncProcessor()
  {
    ClientStoreHolder.getComponent().injectSyncTask(this);
  }

  /**
   * Reads further characters from the reader until the content reaches the expected length.
   *
   * @param content is sequence for appending the current chunk
   * @param reader the reader which is responsible reading the data
   * @param transmittedBytes the length the content is expected to reach
   * @throws JsonException when the expected length exceeds the item size limit
   * @throws InterruptedStoreException when reading is interrupted
   */
  private String fetchContent(final String content, final BufferedChunkReader reader, final int transmittedBytes)
      throws InterruptedStoreException, JsonException
  {
    String result = content;
    // The limit is checked before any read, so an oversized item fails without consuming input.
    // 10485760 is 10 × 1024 × 1024.
    if (transmittedBytes > 10485760)
    {
      throw new JsonException("Item " + toString() + " exceeds item size limit (10485760 characters)."
      );
    }

    // Reading happens only when more characters are needed. Otherwise the content is returned as
    // it is, even if it is longer than expected.
    if (transmittedBytes > content.length())
    {
      try
      {
        result = reader.readCharsAfter(transmittedBytes, content);
      }
      catch (final InterruptedIOException e)
      {
        // The interrupted read is wrapped so that the caller sees the same exception type as an
        // interrupt detected by a thread check.
        throw new InterruptedStoreException(e);
      }
    }

    return result;
  }

  /**
   * This method checks whether the record describes a file operation
   *
   * @param record containing the information of a file like type, handle, etc.
   * @return true if it is file operation else returns false
   */
  private boolean isFileOperation(final QueuedOperation record)
  {
    return (
            "binaryFile".equals(record.getDataStorageFormat())
            || "move".equals(record.getOperation()));
  }

  /**
   * This method is responsible for filling the sync record and storing it in DB
   */
  private void fillSyncRecord(final ActionChunk chunk, final QueuedOperation record,
      final ClientStorage storage, final String content, final boolean isContinuation,
                              final int index, final int size)
      throws StorageException
  {
    chunk.setSource(record.getSiip());

    chunk.setTarget(content);
    chunk.setSequence(index);

    // With null content, the incomplete flag and the length keep their defaults.
    if (content != null)
    {
      int length = content.length();
      // The chunk is incomplete when fewer characters arrived than expected. For example, 600 of
      // 1000 sets incomplete to true.
      chunk.setIncomplete(length < size);
      chunk.setLength(length);
    }
    chunk.setContinuation(isContinuation);
    storage.saveItem(chunk);
  }

  /**
   * This method is responsible for handling continuation of file operation
   *
   * @param op for containing file information like type, handle
   * @return false if storing the file content did not finish, true otherwise
   */
  private boolean processFileContinuation(final TransferInfo transferInfo, final QueuedOperation op,
      final BufferedChunkReader reader, final ClientStorage storage, final int order)
      throws ClientStoreException
  {
    boolean isResume = false;
    String handle = null;
    // A resume happens only with a positive seek and full stored transfer state; otherwise the
    // file starts fresh.
    if (
            op.getSeek() > 0
            && transferInfo.getCurrentHandle() != null && transferInfo.getCurrentType() != null)
    {
      verifyResumeState(transferInfo, op);
      // The last argument is 0 or 2 depending on the settings flag; a missing reference during a
      // resume is an error.
      handle = storage.getFileReference(op.getType(),
              op.getHandle(), false,
              ClientStoreSettings.getInstance().isEnabled() ?
                      0 :
                      2);
      if (handle == null)
      {
        throw new ClientStoreException(
            "During continuation corresponding fileReferenceId not exists for given type = " + op.getType() + ", " +
                "handle = " + op.getHandle()
        );
      }
      isResume = true;
    }
    return processFileAddOrMove(op, storage, reader, handle, isResume, order);
  }

  /**
   * This method is responsible for handling text operation
   *
   * @param op the operation whose content is read
   */
  private boolean processTextOperation(final TransferInfo transferInfo, final QueuedOperation op,
      final BufferedChunkReader reader, final ClientStorage storage, final int index)
      throws StorageException, InterruptedStoreException, JsonException
  {
    String content = "";
    this.offset = op.getDataLength();
    boolean resume = false;

    int contentSize = 0;
    if (
            op.getSeek() > 0 && transferInfo.getCurrentHandle() != null && transferInfo.getCurrentType() != null)
    {
      verifyResumeState(transferInfo, op);
      // We use seek only when we have incomplete record
      content = storage.getItemData(transferInfo.getCurrentType(), transferInfo.getCurrentHandle()).getTarget();
      contentSize = content.length();
      if (contentSize < op.getSeek())
      {
        throw new JsonException("Seek value is bigger than current length.");
      }
      // Leave only the already transmitted part.
      content = content.substring(0, op.getSeek());
      this.offset += op.getSeek();
      resume = true;
    }
    return processChunk(content, op, reader, storage, resume, index, contentSize);
  }

  /**
   * Sets the action, handle and type of the chunk from the given operation
   *
   * @param chunk contains the information about transaction
   * @param record contains the information about one single record
   * @throws JsonException when the operation is not known
   */
  private void setOperationType(final ActionChunk chunk, final QueuedOperation record)
      throws JsonException
  {
    switch (record.getOperation())
    {
      case "add":
        // The action codes are remove 1, add 2, update 3 and move 4; storage depends on these
        // values.
        chunk.setAction(2);
        break;
      case "move":
        chunk.setAction(4);
        break;
      case "update":
        chunk.setAction(3);
        break;
      case "remove":
        chunk.setAction(1);
        break;
      default:
        throw new JsonException("Invalid operation: " + record.getOperation());
    }
    chunk.setColumn(record.getHandle());
    chunk.setTable(record.getType());
  }

  /**
   * This method is responsible for queuing the records and then saving the sync state
   *
   * @throws StorageException
   */
  private void queueRecord(final QueuedOperation op,
      final ClientStorage storage, final String handle, final boolean isContinuation,
      final boolean incomplete, final int order)
      throws StorageException, JsonException
  {
    final ActionChunk chunk = new ActionChunk();
    setOperationType(chunk, op);
    chunk.setSource(op.getSiip());
    chunk.setItemId(op.getNewHandle());
    chunk.setSequence(order);
    chunk.setIncomplete(incomplete);
    chunk.setContinuation(isContinuation);
    chunk.setItemName(handle);
    // With no transmission format, the format defaults to "text".
    chunk.setFormat(
            op.getTransmissionFormat() == null ? "text" : op.getTransmissionFormat()
    );
    storage.saveItem(chunk);
  }

  /**
   * This method is responsible for processing chunk
   *
   * @param content
   *          for containing the content of the record
   * @param op
   *          for containing the information about content like type, handle,
   *          seek, data length
   */
  private boolean processChunk(final String content, final QueuedOperation op, final BufferedChunkReader reader,
                               final ClientStorage storage, final boolean isResume, final int order, final int transmittedBytes)
      throws StorageException, InterruptedStoreException, JsonException
  {
    // The offset is the total length expected after resuming. fetchContent reads until the content
    // reaches it.
    String result = fetchContent(content, reader, this.offset);
    // Save the chunk unless it adds nothing beyond the already stored content
    if ("remove".equals(op.getOperation()) || result.length() > op.getSeek()
        || this.offset == op.getSeek() || op.getSeek() != transmittedBytes)
    {
      final ActionChunk record = new ActionChunk();
      setOperationType(record, op);
      fillSyncRecord(record, op, storage, result, isResume, order, this.offset);
    }
    // The result is true only when the full expected length was read, which means the item is
    // finished.
    return this.offset == result.length();
  }

  /**
   * This method is responsible for handling file add and move operation
   *
   * @param op
   *          for containing the information about file_add/file_move operation like
   *          handle, seek and data length
   */
  private boolean processFileAddOrMove(final QueuedOperation op, final ClientStorage storage,
      final BufferedChunkReader reader, String handle, final boolean resume, final int order)
      throws ClientStoreException
  {
    if ("update".equals(op.getOperation()))
    {
      throw new ClientStoreException("Detected not supported update operation during file synchronization.");
    }
    else if ("add".equals(op.getOperation()))
    {
      if (handle == null)
      {
        // A new file reference is created only when no resumed handle exists.
        handle = operationListener.createReferencedFile(op.getFileExtension());
      }
      // The record is queued as incomplete before the content is streamed, so an interrupted
      // transfer leaves a resumable entry.
      queueRecord(op, storage, handle, resume, true, order);
      if (
              !operationListener.writeStream(
                      handle, reader, op.getDataLength(), op.getSeek(),
                      "base64".equals(op.getTransmissionFormat())))
      {
        // The final complete record is not queued, so the entry stays incomplete for a later
        // resume.
        return false;
      }
    }
    else if ("move".equals(op.getOperation()))
    {
      handle = storage.getFileReference(op.getType(), op.getHandle(), true, 1);
      if (handle == null)
      {
        Logger.warning(FileSyncProcessor.class.getName(),
            "Not found corresponding fileReferenceId for move operation, type = " + op.getType() + ", handle = " +
                op.getHandle() + ". Move operation will be ignored."
        );
        // A move with no matching reference is skipped and counted as success, so syncing
        // continues.
        return true;
      }
    }
    // For a completed add or a found move, the record is queued as a complete continuation.
    queueRecord(op, storage, handle, true, false, order);
    return true;
  }

  /**
   * This method is responsible for verifying the resume state
   *
   * @param transferInfo
   *          the state of the last synchronized item
   * @param op
   *          for containing the information about operation like type, handle,
   *          etc
   * @throws JsonException when handle or type do not match
   */
  private void verifyResumeState(final TransferInfo transferInfo, final QueuedOperation op)
      throws JsonException
  {
    // Despite their names, the mime type and checksum fields hold the handle and type of the last
    // item synchronized.
    if (!transferInfo.getCurrentHandle().equals(op.getHandle()))
    {
      throw new JsonException(
          "Item handle sent by the server (" + op.getHandle() + ") does not match the last one synchronized (" +
              transferInfo.getCurrentHandle() + "). Cannot resume ."
      );
    }
    if (!transferInfo.getCurrentType().equals(op.getType()))
    {
      throw new JsonException(
          "Item type sent by the server (" + op.getType() + ") does not match the last one synchronized (" +
              transferInfo.getCurrentType() + "). Cannot resume ."
      );
    }
  }

  /**
   * This method is the main entry point in processing the queue of transactions
   * that are received from server
   *
   * @param transferInfo
   *          the state of the last synchronized item
   * @param current
   *          for containing the information about one single record
   */
  public boolean syncItem(final TransferInfo transferInfo, final QueuedOperation current,
		  final BufferedChunkReader reader, final ClientStorage storage, final int order)
      throws ClientStoreException
  {
    // Binary files and moves take the file path; all other operations are handled as text content.
    if (isFileOperation(current))
    {
      return processFileContinuation(transferInfo, current, reader, storage, order);
    }
    else
    {
      return processTextOperation(transferInfo, current, reader, storage, order);
    }
  }
}
