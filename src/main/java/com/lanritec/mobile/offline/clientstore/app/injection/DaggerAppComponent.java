/*
 * Builds the object graph behind AppComponent from a single ClientStoreModule. initialize wraps
 * one factory per dependency in a DoubleCheck provider. Each inject method passes the caller's
 * instance to a private fill method, which pushes the cached dependencies into it through static
 * setter helpers. A DoubleCheck provider runs its module method on the first get() and returns
 * that object afterwards, so every class injected by one component shares, for example, one
 * SettingsStore and one ClientStoreFiles. WorkManager, ConnectivityManager and PowerManager are
 * fetched through static provide calls instead of cached fields.
 */
package com.lanritec.mobile.offline.clientstore.app.injection;

import android.content.res.AssetManager;

import javax.inject.Provider;

import com.lanritec.mobile.offline.clientstore.ClientStoreBasedWebAppProvider;
import com.lanritec.mobile.offline.clientstore.ClientStoreBinder;
import com.lanritec.mobile.offline.clientstore.ClientStoreManager;
import com.lanritec.mobile.offline.clientstore.ClientStoreManagerService;
import com.lanritec.mobile.offline.clientstore.ClientStoreWebViewPlugin;
import com.lanritec.mobile.offline.clientstore.ServiceBinder;
import com.lanritec.mobile.offline.clientstore.ServiceFieldSetters;
import com.lanritec.mobile.offline.clientstore.WebViewPluginBinder;
import com.lanritec.mobile.offline.clientstore.core.FileUploader;
import com.lanritec.mobile.offline.clientstore.batch.BatchHelper;
import com.lanritec.mobile.offline.clientstore.batch.FullSyncBaseCommand;
import com.lanritec.mobile.offline.clientstore.control.BinaryUploader;
import com.lanritec.mobile.offline.clientstore.control.BinaryUploaderInjector;
import com.lanritec.mobile.offline.clientstore.control.PowerManagerInjector;
import com.lanritec.mobile.offline.clientstore.control.SynchController;
import com.lanritec.mobile.offline.clientstore.control.SynchControllerInjector;
import com.lanritec.mobile.offline.clientstore.control.WakeLockManager;
import com.lanritec.mobile.offline.clientstore.control.background.BackgroundObserver;
import com.lanritec.mobile.offline.clientstore.control.background.BackgroundSyncScheduler;
import com.lanritec.mobile.offline.clientstore.control.background.BackgroundTaskInjector;
import com.lanritec.mobile.offline.clientstore.control.bundling.BundleLoader;
import com.lanritec.mobile.offline.clientstore.control.bundling.BundleLoaderFactory;
import com.lanritec.mobile.offline.clientstore.control.bundling.ConfigInjector;
import com.lanritec.mobile.offline.clientstore.control.response.ResponseProcessor;
import com.lanritec.mobile.offline.clientstore.control.response.ResponseProcessorFactory;
import com.lanritec.mobile.offline.clientstore.control.response.StateInjector;
import com.lanritec.mobile.offline.clientstore.documentstore.ClientStoreDocumentStore;
import com.lanritec.mobile.offline.clientstore.documentstore.StorageInjector;
import com.lanritec.mobile.offline.clientstore.errors.ClientStoreFiles;
import com.lanritec.mobile.offline.clientstore.httpmapsreplicator.data.RecordId;
import com.lanritec.mobile.offline.clientstore.net.BinaryRequestBuilder;
import com.lanritec.mobile.offline.clientstore.net.CommunicationHandler;
import com.lanritec.mobile.offline.clientstore.net.HandlerBinder;
import com.lanritec.mobile.offline.clientstore.net.LoaderBinder;
import com.lanritec.mobile.offline.clientstore.net.LogOffHandler;
import com.lanritec.mobile.offline.clientstore.net.ResponseBinder;
import com.lanritec.mobile.offline.clientstore.net.ResultBinder;
import com.lanritec.mobile.offline.clientstore.net.SyncRequestBuilder;
import com.lanritec.mobile.offline.clientstore.net.SyncRequester;
import com.lanritec.mobile.offline.clientstore.storage.BaseStorageService;
import com.lanritec.mobile.offline.clientstore.storage.ClientStorage;
import com.lanritec.mobile.offline.clientstore.storage.DatabaseStore;
import com.lanritec.mobile.offline.clientstore.storage.StorageFieldSetters;
import com.lanritec.mobile.offline.clientstore.storage.dao.CommandConnectionBinder;
import com.lanritec.mobile.offline.clientstore.storage.dao.CommandRequestBinder;
import com.lanritec.mobile.offline.clientstore.storage.dao.FileReferenceStore;
import com.lanritec.mobile.offline.clientstore.storage.dao.StoreRegistry;
import com.lanritec.mobile.offline.clientstore.storage.database.DatabaseProvider;
import com.lanritec.mobile.offline.clientstore.storage.database.config.EncryptedDatabaseProvider;
import com.lanritec.mobile.offline.clientstore.storage.settings.SettingsStore;
import com.lanritec.mobile.offline.clientstore.transport.http.AccessGroupInjector;
import com.lanritec.mobile.offline.clientstore.transport.http.CharCounterInjector;
import com.lanritec.mobile.offline.clientstore.transport.http.DataSaveReport;
import com.lanritec.mobile.offline.clientstore.transport.http.DataSyncReport;
import com.lanritec.mobile.offline.clientstore.sync.replication.FileSyncProcessor;
import com.lanritec.mobile.offline.clientstore.sync.replication.OperationListenerSetter;
import com.lanritec.mobileclient.sdk.storage.PreferencesStore;

public final class DaggerAppComponent implements AppComponent {
  /**
   * Cached ClientStorage from provideFileStorage. It is set into BundleLoader,
   * ClientStoreManagerService, ResponseProcessor, SynchController and BinaryUploader.
   */
  private Provider<ClientStorage> storageProvider;

  /**
   * PreferencesStore from provideSdkCache; only fillQueueTask uses it, as the BundleLoader
   * callback.
   */
  private Provider<PreferencesStore> sdkProvider;

  /**
   * Server URL from provideServerUrl, cached so that every BundleLoader gets the same path string.
   */
  private Provider<String> baseUrlProvider;

  private Provider<AssetManager> assetsProvider;

  /**
   * CommunicationHandler from provideOfflineStatus; only SynchController receives it.
   */
  private Provider<CommunicationHandler> actionProvider;

  private Provider<BinaryUploader> controlProvider;

  /**
   * SettingsStore, the most widely shared dependency: seven fill methods set it.
   */
  private Provider<SettingsStore> sessionProvider;

  private Provider<BundleLoaderFactory> controlQueueProvider;

  private Provider<ResponseProcessorFactory> resultProvider;

  /**
   * ClientStoreFiles from provideFileRootStore, shared by six fill methods under different setter
   * names (config, char counter, request, listener, handle, file sizer).
   */
  private Provider<ClientStoreFiles> syncProvider;

  /**
   * One ClientStoreManagerService per component, given to ClientStoreManager,
   * ClientStoreBasedWebAppProvider and ClientStoreWebViewPlugin.
   */
  private Provider<ClientStoreManagerService> serviceProvider;

  private Provider<DatabaseProvider> databaseProviderProvider;

  /**
   * DatabaseStore from provideDAOManager. BaseStorageService, ClientStoreDocumentStore and
   * ResponseProcessor receive this same object.
   */
  private Provider<DatabaseStore> storageSessionProvider;

  /**
   * The SynchController, WakeLockManager and BackgroundSyncScheduler held in these three fields
   * are consumed only by fillService.
   */
  private Provider<SynchController> jobControllerProvider;

  private Provider<WakeLockManager> messageProvider;

  private Provider<BackgroundSyncScheduler> backgroundProvider;

  /**
   * OkHttpClient despite the field name; LogOffHandler and SyncRequester share this one client.
   */
  private Provider<okhttp3.OkHttpClient> schedulerProvider;

  private Provider<FileUploader> eventProvider;

  /**
   * BackgroundObserver from provideBackgroundTaskController, used only as the
   * BackgroundSyncScheduler task config.
   */
  private Provider<BackgroundObserver> backgroundTaskProvider;

  /**
   * RecordId from provideMapsReplicatorRepository, shared by FullSyncBaseCommand and
   * DataSyncReport.
   */
  private Provider<RecordId> mapsDataProvider;

  /**
   * Both steps run once per component. Once construction finishes, every provider field is
   * non-null, which the fill methods depend on because they call get() without checks.
   */
  private DaggerAppComponent(ClientStoreModule component) {
    this.component = component;
    initialize(component);
  }

  /**
   * Each call makes a new Builder with no module set, so build creates a fresh ClientStoreModule
   * and fresh DoubleCheck caches. Two create() calls therefore yield two independent sets of
   * shared objects.
   */
  public static AppComponent create() {
    return new Builder().build();
  }

  /**
   * Only wraps factories: no module method runs here, because DoubleCheck defers the call until
   * the first get(). No assignment reads another field, so their order has no effect.
   */
  private void initialize(final ClientStoreModule component) {

    this.storageProvider = dagger.internal.DoubleCheck.provider(StorageFactory.create(component));

    this.sdkProvider = dagger.internal.DoubleCheck.provider(SdkFactory.create(component));

    this.baseUrlProvider = dagger.internal.DoubleCheck.provider(StringFactory.create(component));

    this.assetsProvider = dagger.internal.DoubleCheck.provider(AssetManagerFactory.create(component));

    this.actionProvider = dagger.internal.DoubleCheck.provider(ActionFactory.create(component));

    this.controlProvider = dagger.internal.DoubleCheck.provider(ControlOptionsProvider.create(component));

    this.sessionProvider = dagger.internal.DoubleCheck.provider(StorageProvider.create(component));

    this.controlQueueProvider = dagger.internal.DoubleCheck.provider(ControlFactory.create(component));

    this.resultProvider = dagger.internal.DoubleCheck.provider(ControlRulesProvider.create(component));

    this.syncProvider = dagger.internal.DoubleCheck.provider(SyncFactory.create(component));

    this.serviceProvider = dagger.internal.DoubleCheck.provider(ClientStoreServiceFactory.create(component));

    this.databaseProviderProvider = dagger.internal.DoubleCheck.provider(DatabaseProviderFactory.create(component));

    this.storageSessionProvider = dagger.internal.DoubleCheck.provider(StorageSessionFactory.create(component));

    this.jobControllerProvider = dagger.internal.DoubleCheck.provider(ControlProvider.create(component));

    this.messageProvider = dagger.internal.DoubleCheck.provider(ControlLoaderProvider.create(component));

    this.backgroundProvider = dagger.internal.DoubleCheck.provider(BackgroundControllerFactory.create(component));

    this.schedulerProvider = dagger.internal.DoubleCheck.provider(NetworkClientProvider.create(component));

    this.eventProvider = dagger.internal.DoubleCheck.provider(ConfigProvider.create(component));

    this.backgroundTaskProvider = dagger.internal.DoubleCheck.provider(BackgroundTaskFactory.create(component));

    this.mapsDataProvider = dagger.internal.DoubleCheck.provider(MapsDataFactory.create(component));
  }

  /**
   * The task config comes from a cached provider. WorkManager and ConnectivityManager come from
   * static provide calls, made again each time a scheduler is injected.
   */
  private BackgroundSyncScheduler fillBackgroundTask(BackgroundSyncScheduler instance) {
    BackgroundTaskInjector.injectTaskConfig(instance, backgroundTaskProvider.get());
    BackgroundTaskInjector.injectWorkManager(instance, WorkManagerProvider.provide(this.component));
    BackgroundTaskInjector.injectConnectivityManager(instance, ConnectivityManagerFactory.provide(this.component));
    return instance;
  }

  /**
   * The DatabaseProvider and DatabaseStore set here are the same objects that StoreRegistry,
   * ClientStoreDocumentStore and ResponseProcessor receive from this component.
   */
  private BaseStorageService fillStorage(BaseStorageService instance) {
    StorageFieldSetters.setConfig(instance, syncProvider.get());
    StorageFieldSetters.setCache(instance, databaseProviderProvider.get());
    StorageFieldSetters.setStore(instance, storageSessionProvider.get());
    StorageFieldSetters.setRecords(instance, sessionProvider.get());
    return instance;
  }

  /**
   * BundleLoader is the only consumer of the PreferencesStore, server URL and AssetManager
   * providers, so changing those module methods affects only what is injected here.
   */
  private BundleLoader fillQueueTask(BundleLoader instance) {
    ConfigInjector.injectStorage(instance, storageProvider.get());
    ConfigInjector.injectCallback(instance, sdkProvider.get());
    ConfigInjector.injectPath(instance, baseUrlProvider.get());
    ConfigInjector.injectAssets(instance, assetsProvider.get());
    return instance;
  }

  /**
   * fillClientStore, fillCoreComponent and fillWebViewPlugin all read serviceProvider, so the
   * three targets share one service object.
   */
  private ClientStoreManager fillClientStore(ClientStoreManager instance) {
    ServiceBinder.setService(instance, serviceProvider.get());
    return instance;
  }

  private ClientStoreBasedWebAppProvider fillCoreComponent(ClientStoreBasedWebAppProvider instance) {
    ClientStoreBinder.bind(instance, serviceProvider.get());
    return instance;
  }

  private ClientStoreDocumentStore fillVersionCheck(ClientStoreDocumentStore instance) {
    StorageInjector.injectStorage(instance, storageSessionProvider.get());
    return instance;
  }

  /**
   * All five collaborators come from cached providers. The first injectService call is the one
   * that makes the module create the SynchController, WakeLockManager and BackgroundSyncScheduler.
   */
  private ClientStoreManagerService fillService(ClientStoreManagerService instance) {
    ServiceFieldSetters.setBackend(instance, sessionProvider.get());
    ServiceFieldSetters.setDatabase(instance, storageProvider.get());
    ServiceFieldSetters.setControlState(instance, jobControllerProvider.get());
    ServiceFieldSetters.setController(instance, messageProvider.get());
    ServiceFieldSetters.setBackgroundTask(instance, backgroundProvider.get());
    return instance;
  }

  private ClientStoreWebViewPlugin fillWebViewPlugin(ClientStoreWebViewPlugin instance) {
    WebViewPluginBinder.setService(instance, serviceProvider.get());
    return instance;
  }

  /**
   * The ClientStoreFiles object is passed in the char-counter role.
   */
  private DataSaveReport fillDataLoader(DataSaveReport instance) {
    CharCounterInjector.injectCharCounter(instance, syncProvider.get());
    return instance;
  }

  private StoreRegistry fillStorageRecord(StoreRegistry instance) {
    CommandConnectionBinder.bindConnection(instance, databaseProviderProvider.get());
    return instance;
  }

  /**
   * The package is written out in full because the imported ConfigInjector from control.bundling
   * has the same simple name. This one writes the SettingsStore into the provider's preferences
   * field.
   */
  private EncryptedDatabaseProvider fillConfig(EncryptedDatabaseProvider instance) {
    com.lanritec.mobile.offline.clientstore.storage.database.config.ConfigInjector.setSession(instance, sessionProvider.get());
    return instance;
  }

  private FileReferenceStore fillStorageDao(FileReferenceStore instance) {
    CommandRequestBinder.bindRequest(instance, syncProvider.get());
    return instance;
  }

  /**
   * Together with fillMapsTask, this hands out the single cached RecordId.
   */
  private FullSyncBaseCommand fillSyncOperation(FullSyncBaseCommand instance) {
    BatchHelper.setStore(instance, mapsDataProvider.get());
    return instance;
  }

  /**
   * Together with fillFetchTask, this hands out the single cached OkHttpClient.
   */
  private LogOffHandler fillActionResult(LogOffHandler instance) {
    ResponseBinder.setResponse(instance, schedulerProvider.get());
    return instance;
  }

  private DataSyncReport fillMapsTask(DataSyncReport instance) {
    AccessGroupInjector.injectAccessGroupData(instance, mapsDataProvider.get());
    return instance;
  }

  /**
   * Sets ClientStorage, DatabaseStore and SettingsStore; each is the shared instance also given to
   * other targets.
   */
  private ResponseProcessor fillResultHandler(ResponseProcessor instance) {
    StateInjector.injectStorage(instance, storageProvider.get());
    StateInjector.injectRecordStore(instance, storageSessionProvider.get());
    StateInjector.injectQueue(instance, sessionProvider.get());
    return instance;
  }

  private SyncRequester fillFetchTask(SyncRequester instance) {
    ResultBinder.setResponse(instance, schedulerProvider.get());
    return instance;
  }

  private SyncRequestBuilder fillFilterTask(SyncRequestBuilder instance) {
    HandlerBinder.setBackend(instance, sessionProvider.get());
    return instance;
  }

  /**
   * All six values come from cached providers, so repeated calls set the same objects again rather
   * than new ones.
   */
  private SynchController fillJobControl(SynchController instance) {
    SynchControllerInjector.injectStorage(instance, storageProvider.get());
    SynchControllerInjector.injectCommunicationHandler(instance, actionProvider.get());
    SynchControllerInjector.injectBinaryUploader(instance, controlProvider.get());
    SynchControllerInjector.injectSettingsStore(instance, sessionProvider.get());
    SynchControllerInjector.injectBundleLoaderFactory(instance, controlQueueProvider.get());
    SynchControllerInjector.injectResponseProcessorFactory(instance, resultProvider.get());
    return instance;
  }

  private FileSyncProcessor fillSyncTask(FileSyncProcessor instance) {
    OperationListenerSetter.setOperationListener(instance, syncProvider.get());
    return instance;
  }

  /**
   * PowerManager is fetched through a static provide call on each injection, not from a cached
   * field.
   */
  private WakeLockManager fillLoader(WakeLockManager instance) {
    PowerManagerInjector.injectPowerManager(instance, PowerManagerProvider.provide(this.component));
    return instance;
  }

  /**
   * Sets the SettingsStore as backend and the ClientStoreFiles as handle.
   */
  private BinaryRequestBuilder fillValidator(BinaryRequestBuilder instance) {
    LoaderBinder.setBackend(instance, sessionProvider.get());
    LoaderBinder.setHandle(instance, syncProvider.get());
    return instance;
  }

  /**
   * Sets ClientStorage, the FileUploader as sender and the ClientStoreFiles as file sizer.
   */
  private BinaryUploader fillController(BinaryUploader instance) {
    BinaryUploaderInjector.injectStorage(instance, storageProvider.get());
    BinaryUploaderInjector.injectSender(instance, eventProvider.get());
    BinaryUploaderInjector.injectFileSizer(instance, syncProvider.get());
    return instance;
  }

  /**
   * Each public inject method ignores the fill method's return value; the caller's instance is
   * modified in place.
   */
  @Override
  public void injectMapsTask(DataSyncReport instance) {
    fillMapsTask(instance);
  }

  @Override
  public void injectStorage(BaseStorageService instance) {
    fillStorage(instance);
  }

  @Override
  public void injectVersionCheck(ClientStoreDocumentStore instance) {
    fillVersionCheck(instance);
  }

  @Override
  public void injectActionResult(LogOffHandler instance) {
    fillActionResult(instance);
  }

  @Override
  public void injectComponent(ClientStoreBasedWebAppProvider instance) {
    fillCoreComponent(instance);
  }

  @Override
  public void injectService(ClientStoreManagerService instance) {
    fillService(instance);
  }

  /**
   * There is no fill method for CommunicationHandler, so this call leaves the instance unchanged.
   */
  @Override
  public void injectAction(CommunicationHandler instance) {
  }

  @Override
  public void injectSyncTask(FileSyncProcessor instance) {
    fillSyncTask(instance);
  }

  @Override
  public void injectDataLoader(DataSaveReport instance) {
    fillDataLoader(instance);
  }

  @Override
  public void injectConfig(EncryptedDatabaseProvider instance) {
    fillConfig(instance);
  }

  @Override
  public void injectClientStore(ClientStoreManager instance) {
    fillClientStore(instance);
  }

  @Override
  public void injectStorageDao(FileReferenceStore instance) {
    fillStorageDao(instance);
  }

  @Override
  public void injectController(BinaryUploader instance) {
    fillController(instance);
  }

  @Override
  public void injectFilterTask(SyncRequestBuilder instance) {
    fillFilterTask(instance);
  }

  @Override
  public void injectStorageRecord(StoreRegistry instance) {
    fillStorageRecord(instance);
  }

  @Override
  public void injectResultHandler(ResponseProcessor instance) {
    fillResultHandler(instance);
  }

  @Override
  public void injectWebViewPlugin(ClientStoreWebViewPlugin instance) {
    fillWebViewPlugin(instance);
  }

  @Override
  public void injectBackgroundTask(BackgroundSyncScheduler instance) {
    fillBackgroundTask(instance);
  }

  @Override
  public void injectQueueTask(BundleLoader instance) {
    fillQueueTask(instance);
  }

  @Override
  public void injectJobControl(SynchController instance) {
    fillJobControl(instance);
  }

  @Override
  public void injectSyncOperation(FullSyncBaseCommand instance) {
    fillSyncOperation(instance);
  }

  @Override
  public void injectLoader(WakeLockManager instance) {
    fillLoader(instance);
  }

  @Override
  public void injectValidator(BinaryRequestBuilder instance) {
    fillValidator(instance);
  }

  @Override
  public void injectFetchTask(SyncRequester instance) {
    fillFetchTask(instance);
  }

  /**
   * The module, kept for fill methods that call static provide functions directly:
   * fillBackgroundTask and fillLoader.
   */
  private final ClientStoreModule component;

  /**
   * Its constructor is private, so create() is the only route to a component in this code.
   */
  public static final class Builder {
    private ClientStoreModule component;

    private Builder() {
    }

    public AppComponent build() {
      // No setter for component exists, so build always reaches this branch and makes a default
      // module.
      if (component == null) {
        this.component = new ClientStoreModule();
      }
      return new DaggerAppComponent(component);
    }
  }
}
