/*
 * Supplies the Dagger bindings for the client store: storage, database and settings objects,
 * networking, Android system services and sync controllers. Most providers read from the shared
 * SDK core object or from splitties' appCtx, so both must be ready when the graph first resolves
 * them. Bindings marked @Singleton are built once per component and then reused, while unscoped
 * ones build a new instance on every injection. The class and every provider are open, so a
 * subclass can override any binding.
 */
package com.lanritec.mobile.offline.clientstore.app.injection

import android.content.Context
import android.content.res.AssetManager
import android.net.ConnectivityManager
import android.os.PowerManager
import androidx.work.WorkManager
import com.lanritec.mobile.offline.clientstore.ClientStoreManagerService
import com.lanritec.mobile.offline.clientstore.control.BinaryUploader
import com.lanritec.mobile.offline.clientstore.control.SynchController
import com.lanritec.mobile.offline.clientstore.control.WakeLockManager
import com.lanritec.mobile.offline.clientstore.control.background.BackgroundObserver
import com.lanritec.mobile.offline.clientstore.control.background.BackgroundSyncScheduler
import com.lanritec.mobile.offline.clientstore.control.bundling.BundleLoaderFactory
import com.lanritec.mobile.offline.clientstore.control.response.ResponseProcessorFactory
import com.lanritec.mobile.offline.clientstore.errors.ClientStoreFiles
import com.lanritec.mobile.offline.clientstore.httpmapsreplicator.data.RecordId
import com.lanritec.mobile.offline.clientstore.net.CommunicationHandler
import com.lanritec.mobile.offline.clientstore.storage.BaseStorageService
import com.lanritec.mobile.offline.clientstore.storage.ClientStorage
import com.lanritec.mobile.offline.clientstore.storage.DatabaseStore
import com.lanritec.mobile.offline.clientstore.storage.database.DatabaseProvider
import com.lanritec.mobile.offline.clientstore.storage.database.config.EncryptedDatabaseProvider
import com.lanritec.mobile.offline.clientstore.storage.settings.SettingsStore
import com.lanritec.mobile.offline.clientstore.storage.settings.sdk.SdkSettingsStore
import com.lanritec.mobile.offline.clientstore.core.FileUploader
import com.lanritec.mobileclient.sdk.PegaCoreHolder
import dagger.Module
import dagger.Provides
import okhttp3.OkHttpClient
import javax.inject.Singleton
import splitties.init.appCtx

/**
 * Module for app injections
 */
@Module
open class ClientStoreModule {

    @Provides
    @Singleton
    open fun provideFileStorage(): ClientStorage = BaseStorageService()

    @Provides
    @Singleton
    open fun provideAssetManager(): AssetManager = appCtx.assets

    @Provides
    open fun provideBackgroundTaskController(): BackgroundObserver = BackgroundObserver()

    @Provides
    open fun provideBackgroundTaskScheduler(): BackgroundSyncScheduler = BackgroundSyncScheduler()

    /**
     * Returns the bundled access group when it has any non-whitespace character, otherwise the
     * regular access group; for example, a bundled value of "  " falls back to accessGroup. Being
     * unscoped, it is re-evaluated on every injection.
     */
    @Provides
    open fun provideServerUrl() = if (PegaCoreHolder.getPegaCore().bundledAccessGroup.isNotBlank()) PegaCoreHolder.getPegaCore().bundledAccessGroup else PegaCoreHolder.getPegaCore().accessGroup

    @Provides
    open fun provideRequestQueue(): BundleLoaderFactory = BundleLoaderFactory()

    /**
     * Built once from the access group current at first resolution; this instance does not see
     * later access group changes.
     */
    @Provides
    @Singleton
    open fun provideMapsReplicatorRepository(): RecordId =
        RecordId(PegaCoreHolder.getPegaCore().accessGroup)

    /**
     * The session is bound when the singleton is first created, so the service keeps that session
     * for the life of the component.
     */
    @Provides
    @Singleton
    open fun provideClientStoreManagerService(): ClientStoreManagerService =
        ClientStoreManagerService().bindSession(PegaCoreHolder.getPegaCore().getOidcSession())


    @Provides
    @Singleton
    open fun provideOfflineStatus(): CommunicationHandler = CommunicationHandler()

    @Provides
    @Singleton
    open fun provideConnectivityManager(): ConnectivityManager = appCtx.getSystemService(
        Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    @Provides
    @Singleton
    open fun provideSdkCache() = PegaCoreHolder.getPegaCore().preferences

    /**
     * The cast fails at runtime if attachSession returns something other than a DatabaseStore.
     */
    @Provides
    @Singleton
    open fun provideDAOManager(): DatabaseStore =
        DatabaseStore().attachSession(PegaCoreHolder.getPegaCore().getOidcSession()) as DatabaseStore

    /**
     * The encrypted provider is created from the session current at first injection and is then
     * shared by everything that injects DatabaseProvider.
     */
    @Provides
    @Singleton
    open fun provideDataStore(): DatabaseProvider = EncryptedDatabaseProvider().createProvider(PegaCoreHolder.getPegaCore().getOidcSession())

    /**
     * Roots ClientStoreFiles at the app's internal files directory path.
     */
    @Provides
    @Singleton
    open fun provideFileRootStore(): ClientStoreFiles = ClientStoreFiles(appCtx.filesDir.path)

    @Provides
    @Singleton
    open fun provideSyncStatus(): FileUploader =
        FileUploader()

    @Provides
    @Singleton
    open fun provideSdkMessenger() : OkHttpClient = PegaCoreHolder.getPegaCore().authClient

    @Provides
    @Singleton
    open fun providePowerManager(): PowerManager = appCtx.getSystemService(Context.POWER_SERVICE) as PowerManager

    @Provides
    @Singleton
    open fun provideSettingsStore(): SettingsStore = SdkSettingsStore()

    @Provides
    @Singleton
    open fun provideNetworkMonitor() = ResponseProcessorFactory()

    @Provides
    @Singleton
    open fun provideRetryPolicy() = SynchController()

    /**
     * Unscoped, so every injection point gets its own BinaryUploader.
     */
    @Provides
    open fun provideTransferPolicy() = BinaryUploader()

    /**
     * The lock manager is given the app's display label, resolved once through the package
     * manager.
     */
    @Provides
    @Singleton
    open fun provideAppInfo() = WakeLockManager(appCtx.applicationInfo.loadLabel(appCtx.packageManager).toString())

    @Provides
    @Singleton
    open fun provideWorkManager(): WorkManager = WorkManager.getInstance(appCtx)

}
