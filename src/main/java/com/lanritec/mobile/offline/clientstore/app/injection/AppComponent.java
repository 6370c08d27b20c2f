/*
 * Lists the member-injection entry points of the graph. Each method takes an object the caller has
 * already constructed, and DaggerAppComponent writes that object's dependencies into it. Nothing
 * is returned, so the caller keeps using the same instance. Dependencies that come from cached
 * providers are shared across methods: two classes that both take a SettingsStore, injected from
 * one component, receive the same SettingsStore object.
 */
package com.lanritec.mobile.offline.clientstore.app.injection;

import com.lanritec.mobile.offline.clientstore.ClientStoreBasedWebAppProvider;
import com.lanritec.mobile.offline.clientstore.ClientStoreManager;
import com.lanritec.mobile.offline.clientstore.ClientStoreManagerService;
import com.lanritec.mobile.offline.clientstore.ClientStoreWebViewPlugin;
import com.lanritec.mobile.offline.clientstore.batch.FullSyncBaseCommand;
import com.lanritec.mobile.offline.clientstore.control.BinaryUploader;
import com.lanritec.mobile.offline.clientstore.control.SynchController;
import com.lanritec.mobile.offline.clientstore.control.WakeLockManager;
import com.lanritec.mobile.offline.clientstore.control.background.BackgroundSyncScheduler;
import com.lanritec.mobile.offline.clientstore.control.bundling.BundleLoader;
import com.lanritec.mobile.offline.clientstore.control.response.ResponseProcessor;
import com.lanritec.mobile.offline.clientstore.documentstore.ClientStoreDocumentStore;
import com.lanritec.mobile.offline.clientstore.net.BinaryRequestBuilder;
import com.lanritec.mobile.offline.clientstore.net.CommunicationHandler;
import com.lanritec.mobile.offline.clientstore.net.LogOffHandler;
import com.lanritec.mobile.offline.clientstore.net.SyncRequestBuilder;
import com.lanritec.mobile.offline.clientstore.net.SyncRequester;
import com.lanritec.mobile.offline.clientstore.storage.BaseStorageService;
import com.lanritec.mobile.offline.clientstore.storage.dao.FileReferenceStore;
import com.lanritec.mobile.offline.clientstore.storage.dao.StoreRegistry;
import com.lanritec.mobile.offline.clientstore.storage.database.config.EncryptedDatabaseProvider;
import com.lanritec.mobile.offline.clientstore.transport.http.DataSaveReport;
import com.lanritec.mobile.offline.clientstore.transport.http.DataSyncReport;
import com.lanritec.mobile.offline.clientstore.sync.replication.FileSyncProcessor;

public interface AppComponent {

    // performing injection into statically defined injection points
    void injectMapsTask(DataSyncReport instance);

    /**
     * Receives four dependencies: ClientStoreFiles, DatabaseProvider, DatabaseStore and
     * SettingsStore, all from cached providers.
     */
    void injectStorage(BaseStorageService instance);

    void injectVersionCheck(ClientStoreDocumentStore instance);

    void injectActionResult(LogOffHandler instance);

    void injectComponent(ClientStoreBasedWebAppProvider instance);

    void injectService(ClientStoreManagerService instance);

    /**
     * DaggerAppComponent's implementation of this method sets nothing on the CommunicationHandler.
     */
    void injectAction(CommunicationHandler instance);

    void injectSyncTask(FileSyncProcessor instance);

    void injectDataLoader(DataSaveReport instance);

    void injectConfig(EncryptedDatabaseProvider instance);

    void injectClientStore(ClientStoreManager instance);

    void injectStorageDao(FileReferenceStore instance);

    void injectController(BinaryUploader instance);

    void injectFilterTask(SyncRequestBuilder instance);

    void injectStorageRecord(StoreRegistry instance);

    void injectResultHandler(ResponseProcessor instance);

    void injectWebViewPlugin(ClientStoreWebViewPlugin instance);

    /**
     * Besides a cached BackgroundObserver, this obtains WorkManager and ConnectivityManager
     * through static provide calls on every invocation.
     */
    void injectBackgroundTask(BackgroundSyncScheduler instance);

    void injectQueueTask(BundleLoader instance);

    /**
     * Receives six dependencies, more than any other target here; the first call runs the module
     * method behind each of them.
     */
    void injectJobControl(SynchController instance);

    void injectSyncOperation(FullSyncBaseCommand instance);

    /**
     * Needs only a PowerManager, obtained through a static provide call on the module rather than
     * from a cached field.
     */
    void injectLoader(WakeLockManager instance);

    void injectValidator(BinaryRequestBuilder instance);

    void injectFetchTask(SyncRequester instance);
}
