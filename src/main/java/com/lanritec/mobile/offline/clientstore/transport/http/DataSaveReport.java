/*
 * Builds the JSON report for a data save step: Builder.build constructs it, and the constructor
 * has the global component inject charCounter. Custom tables metadata, the progress summary and
 * the character count then go into the inherited values map in that order, which is also
 * writeJson's key order. The gzip flag passed up is always false.
 */
package com.lanritec.mobile.offline.clientstore.transport.http;

import com.lanritec.mobile.offline.clientstore.app.injection.ClientStoreHolder;
import com.lanritec.mobile.offline.clientstore.control.ClientStoreSettings;
import com.lanritec.mobile.offline.clientstore.errors.ClientStoreFiles;
import com.lanritec.mobile.offline.clientstore.httpmapsreplicator.data.TransferInfo;
import com.lanritec.mobile.offline.clientstore.storage.ClientStorage;
import com.lanritec.mobile.offline.clientstore.storage.StorageException;
import com.lanritec.mobile.offline.clientstore.transport.ClientStoreException;

import org.json.JSONArray;
import org.json.JSONException;

public class DataSaveReport extends JsonPayload {

  /**
   * Set by injection during construction; putCharacterCount dereferences it, so injection must
   * have run first.
   */
  ClientStoreFiles charCounter;

  public DataSaveReport(TransferInfo transferInfo, String str, boolean enabled) {
    super(transferInfo, str, enabled, false);
    ClientStoreHolder.getComponent().injectDataLoader(this);
  }

  private void putCharacterCount(ClientStorage storage) throws StorageException {
    // Needs a nonzero expected item count plus a current handle and type; otherwise no file lookup
    // happens and any count from putSummary stays.
    if (data.getExpectedItemNumber() != 0 && data.getCurrentHandle() != null && data.getCurrentType() != null) {
      boolean isEnabled = ClientStoreSettings.getInstance().isEnabled();
      String fileReference = storage.getFileReference(data.getCurrentType(), data.getCurrentHandle(), false,
          isEnabled ? 0 : 2);
      // A null file reference means nothing is counted, so the key is left out.
      if (fileReference != null) {
        // Replaces any read-byte count from putSummary but keeps the key's earlier position, e.g.
        // 120 becomes a file length of 450. The flag is true unless the transmission format is
        // exactly "text", null included.
        values.put("numberOfCharactersSaved",
            Integer.valueOf(charCounter.getFileLength(fileReference, !"text"
                .equals(data.getTransmissionFormat()))));
      }
    }
  }

  private void putCustomTablesMetadata(JsonValue value) {
    values.put("customTablesMetadata", value);
  }

  private void putSummary() {
    try {
      // Summary keys appear only with a synchronization id and a positive expected item count.
      if (data.getSynchronizationId() != null && data.getExpectedItemNumber() > 0) {
        values.put("numberOfItemsCompleted", Integer.valueOf(data.getCurrentItemNumber()));
        // A read count of zero leaves numberOfCharactersSaved out here.
        int totalCount = data.getCurrentReadBytes();
        if (totalCount != 0) {
          values.put("numberOfCharactersSaved", Integer.valueOf(totalCount));
        }
        if (data.getCurrentCudKey() != null) {
          try {
            // The key text must parse as a JSON array; not being a JsonValue, the JSONArray
            // reaches writeJson's toString fallback.
            values.put("keysOfTheLastRecordSaved", new JSONArray(data.getCurrentCudKey()));
          } catch (JSONException e) {
            throw new ClientStoreException("Internal error", e);
          }
        }
      }
    } catch (Throwable t) {
      // Rethrows anything unchanged, so the checked ClientStoreException escapes build() even
      // though build() declares only StorageException.
      throw sneakyThrow(t);
    }
  }

  // Rethrows a checked exception without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast to T is unchecked and erased, so the original object is thrown as is.
    throw (T) thrown;
  }

  public static class Builder {

    private TransferInfo data;
    private String name;
    private ClientStorage storage;
    private boolean enabled = false;
    private JsonValue customTablesMetadata = null;

    public Builder(TransferInfo transferInfo, String str, ClientStorage storage) {
      data = transferInfo;
      name = str;
      this.storage = storage;
    }

    public Builder setEnabled(boolean enabled) {
      this.enabled = enabled;
      return this;
    }

    public Builder setCustomTablesMetadata(JsonValue customTablesMetadata) {
      this.customTablesMetadata = customTablesMetadata;
      return this;
    }

    public DataSaveReport build() throws StorageException {
      DataSaveReport dataSaveReport = new DataSaveReport(data, name, enabled);
      if (customTablesMetadata != null) {
        dataSaveReport.putCustomTablesMetadata(customTablesMetadata);
      }
      dataSaveReport.putSummary();
      dataSaveReport.putCharacterCount(storage);
      return dataSaveReport;
    }
  }
}
