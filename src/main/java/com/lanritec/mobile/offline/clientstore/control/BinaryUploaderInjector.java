/*
 * Static setters that write BinaryUploader's package-private collaborator fields directly, with no
 * null checks. Each call replaces the earlier value, and all three must be set before configure or
 * startUpload run.
 */
package com.lanritec.mobile.offline.clientstore.control;

import com.lanritec.mobile.offline.clientstore.core.FileUploader;
import com.lanritec.mobile.offline.clientstore.errors.ClientStoreFiles;
import com.lanritec.mobile.offline.clientstore.storage.ClientStorage;

public final class BinaryUploaderInjector {

    public static void injectFileSizer(BinaryUploader param, ClientStoreFiles fileSizes) {
        param.fileSizes = fileSizes;
    }

    public static void injectStorage(BinaryUploader param, ClientStorage storage) {
        param.storage = storage;
    }

    public static void injectSender(BinaryUploader param, FileUploader fileSender) {
        param.sender = fileSender;
    }
}
