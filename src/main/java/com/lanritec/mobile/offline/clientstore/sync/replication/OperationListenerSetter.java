package com.lanritec.mobile.offline.clientstore.sync.replication;

import com.lanritec.mobile.offline.clientstore.errors.ClientStoreFiles;

/**
 * This class exists only to assign the package-private operationListener field from outside the
 * package.
 */
public final class OperationListenerSetter
{

  /**
   * Assigns {@link FileSyncProcessor#operationListener}.
   *
   * @param fileSyncProcessor instance to assign the file handler to
   * @param test_listener file handler to assign
   */
  public static void setOperationListener(final FileSyncProcessor fileSyncProcessor, final ClientStoreFiles test_listener)
  {
    // This assignment replaces the injected listener; it takes effect for later file operations.
    fileSyncProcessor.operationListener = test_listener;
  }

}
