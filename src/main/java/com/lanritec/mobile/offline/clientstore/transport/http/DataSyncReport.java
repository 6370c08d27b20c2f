/*
 * Builds the JSON payload for a sync request: Builder.build constructs the report, whose
 * constructor injects accessGroupData through the global component, then puts entries in a fixed
 * order. The writeJson output therefore lists clientStoreContent, customTablesMetadata, the
 * version stamp and actions, each only when present. firstSync and partial become JsonPayload's
 * enabled and gzip flags.
 */
package com.lanritec.mobile.offline.clientstore.transport.http;

import com.lanritec.mobile.offline.clientstore.app.injection.ClientStoreHolder;
import com.lanritec.mobile.offline.clientstore.httpmapsreplicator.data.RecordId;
import com.lanritec.mobile.offline.clientstore.httpmapsreplicator.data.TransferInfo;

import java.util.Map;

/**
 * Sync report; which keys appear depends on the builder settings and the TransferInfo smartStamp.
 */
public class DataSyncReport extends JsonPayload {

  /**
   * Must be injected before build reaches putVersionStamp, which dereferences it without a null
   * check.
   */
  RecordId accessGroupData;

  public DataSyncReport(TransferInfo transferInfo, String str, boolean firstSync, boolean partial) {
    super(transferInfo, str, firstSync, partial);
    ClientStoreHolder.getComponent().injectMapsTask(this);
  }

  private void putActions(JsonValue value) {
    values.put("actions", value);
  }

  private void putClientStoreContent(JsonValue value) {
    values.put("clientStoreContent", value);
  }

  private void putCustomTablesMetadata(JsonValue value) {
    values.put("customTablesMetadata", value);
  }

  private void putVersionStamp() {
    Map<String, Object> map;
    Long l;
    String str;
    // A null, zero or negative stamp adds no stamp key at all.
    if (data.getSmartStamp() != null && data.getSmartStamp().longValue() > 0) {
      // An empty or null access group value selects accessGroupVersionTimestamp and any other
      // value selects smartStamp; for stamp 1500, value "" gives
      // "accessGroupVersionTimestamp":1500 and value "g1" gives "smartStamp":1500, written
      // unquoted as a Long.
      if (accessGroupData.getValue() == null || accessGroupData.getValue().isEmpty()) {
        map = values;
        l = data.getSmartStamp();
        str = "accessGroupVersionTimestamp";
      } else {
        map = values;
        l = data.getSmartStamp();
        str = "smartStamp";
      }
      map.put(str, l);
    }
  }

  /**
   * Both flags default to false, and each JsonValue part left null is omitted from the payload.
   */
  public static class Builder {

    private boolean firstSync = false;
    private boolean partial = false;
    private TransferInfo data;
    private JsonValue clientStoreContent = null;
    private JsonValue customTablesMetadata = null;
    private JsonValue actions = null;
    private String name;

    public Builder(TransferInfo transferInfo, String str) {
      data = transferInfo;
      name = str;
    }

    public Builder setFirstSync(boolean firstSync) {
      this.firstSync = firstSync;
      return this;
    }

    public Builder setPartial(boolean partial) {
      this.partial = partial;
      return this;
    }

    public Builder setClientStoreContent(JsonValue clientStoreContent) {
      this.clientStoreContent = clientStoreContent;
      return this;
    }

    public Builder setCustomTablesMetadata(JsonValue customTablesMetadata) {
      this.customTablesMetadata = customTablesMetadata;
      return this;
    }

    public Builder setActions(JsonValue actions) {
      this.actions = actions;
      return this;
    }

    public DataSyncReport build() {
      DataSyncReport dataSyncReport = new DataSyncReport(data, name, firstSync, partial);
      if (clientStoreContent != null) {
        dataSyncReport.putClientStoreContent(clientStoreContent);
      }
      if (customTablesMetadata != null) {
        dataSyncReport.putCustomTablesMetadata(customTablesMetadata);
      }
      dataSyncReport.putVersionStamp();
      if (actions != null) {
        dataSyncReport.putActions(actions);
      }
      return dataSyncReport;
    }
  }
}
