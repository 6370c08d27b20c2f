/*
 * Sets DataSyncReport's package-visible accessGroupData field, which putVersionStamp reads to
 * choose its stamp key.
 */
package com.lanritec.mobile.offline.clientstore.transport.http;

import com.lanritec.mobile.offline.clientstore.httpmapsreplicator.data.RecordId;

public final class AccessGroupInjector {

  public static void injectAccessGroupData(DataSyncReport dataSyncReport, RecordId recordId) {
    dataSyncReport.accessGroupData = recordId;
  }
}
