/*
 * Lazily creates one DAO per class and hands it out; all of them share one Database taken from the
 * injected DatabaseProvider. Each getter locks the registry and returns the instance already
 * stored under its class, or else builds one on openDatabase() and stores it. attachSession
 * registers a listener on the authentication session that calls reset when authentication fails or
 * a refresh fails. After that, the next getter call opens the database again and builds fresh
 * DAOs.
 */
package com.lanritec.mobile.offline.clientstore.storage.dao

import com.lanritec.mobile.offline.clientstore.app.injection.ClientStoreHolder
import com.lanritec.mobile.offline.clientstore.storage.StorageException
import com.lanritec.mobile.offline.clientstore.storage.database.Database
import com.lanritec.mobile.offline.clientstore.storage.DatabaseException
import com.lanritec.mobile.offline.clientstore.storage.database.DatabaseProvider
import com.lanritec.mobileclient.sdk.oidc.AuthenticationListener
import com.lanritec.mobileclient.sdk.oidc.AuthenticationSession
import javax.inject.Inject

open class StoreRegistry() {
    @Inject lateinit var databaseProvider: DatabaseProvider
    private var database: Database? = null
    /**
     * One instance per DAO class, all built on the same Database; reset empties it.
     */
    private var stores: HashMap<Class<*>, DatabaseAccessor> =
            HashMap()

    init {
        // The constructor asks the holder's component to inject this object; openDatabase reads
        // the lateinit databaseProvider and throws UninitializedPropertyAccessException if it was
        // never set.
        ClientStoreHolder.component.injectStorageRecord(this)
    }

    private var sessionListener: AuthenticationListener? = null

    /**
     * Drops the shared Database and every cached DAO so the next getter opens the database and
     * builds new ones; DAOs already handed out keep the Database they were built with.
     */
    private fun reset() {
        database = null
        stores.clear()
    }

    @Synchronized
    fun attachSession(authentication: AuthenticationSession): StoreRegistry {
        // Only the first call registers a listener; later calls, even with a different session,
        // add none and just return this registry.
        if (sessionListener == null) {
            val listener: AuthenticationListener = object : AuthenticationListener {
                override fun onFailure(session: AuthenticationSession, e: Throwable?) {
                    reset()
                }

                override fun onRefreshFailed(session: AuthenticationSession) {
                    reset()
                }
            }

            authentication.addListener(listener)
            sessionListener = listener
        }
        return this
    }

    @get:Throws(StorageException::class)
    val queueStore: QueueStore
        get() = synchronized(this) {
            // The is-check also handles a missing entry; return inside the inline synchronized
            // block leaves the getter and releases the lock.
            val accessor = stores[QueueStore::class.java]
            if (accessor is QueueStore) {
                return accessor
            }
            // openDatabase is synchronized on this registry too, so calling it while the lock is
            // already held re-enters without blocking.
            val store = QueueStore(openDatabase())
            stores[QueueStore::class.java] = store
            store
        }

    @get:Throws(StorageException::class)
    val accessor: DatabaseAccessor
        get() = synchronized(this) {
            val accessor = stores[DatabaseAccessor::class.java]
            if (accessor is DatabaseAccessor) {
                return accessor
            }
            val store = DatabaseAccessor(openDatabase())
            stores[DatabaseAccessor::class.java] = store
            store
        }

    @get:Throws(StorageException::class)
    val customTableMetadataStore: CustomTableMetadataStore
        get() = synchronized(this) {
            val accessor = stores[CustomTableMetadataStore::class.java]
            if (accessor is CustomTableMetadataStore) {
                return accessor
            }
            val store = CustomTableMetadataStore(openDatabase())
            stores[CustomTableMetadataStore::class.java] = store
            store
        }

    @Synchronized
    @Throws(StorageException::class)
    protected fun openDatabase(): Database {
        return try {
            // The first successful call stores the provider's Database, and later calls reuse it
            // until reset; only DatabaseException is wrapped in StorageException, and when it is
            // thrown database stays null.
            database ?: databaseProvider.database.also { database = it }
        } catch (e: DatabaseException) {
            throw StorageException(e)
        }
    }

    @get:Throws(StorageException::class)
    val initializationStore: InfoDao
        get() = synchronized(this) {
            // Same lazy pattern as the other getters, keyed by InfoDao's class even though the
            // property is named initializationStore.
            val accessor = stores[InfoDao::class.java]
            if (accessor is InfoDao) {
                return accessor
            }
            val store = InfoDao(
                    openDatabase()
            )
            stores[InfoDao::class.java] = store
            store
        }

    @get:Throws(StorageException::class)
    val itemStore: OfflineStorageDao
        get() = synchronized(this) {
            val accessor = stores[OfflineStorageDao::class.java]
            if (accessor is OfflineStorageDao) {
                return accessor
            }
            val store = OfflineStorageDao(
                openDatabase()
            )
            stores[OfflineStorageDao::class.java] = store
            store
        }

    @get:Throws(StorageException::class)
    val replicatedTableDao: ReplicatedTableDao
        get() = synchronized(this) {
            val accessor = stores[ReplicatedTableDao::class.java]
            if (accessor is ReplicatedTableDao) {
                return accessor
            }
            val store = ReplicatedTableDao(
                openDatabase()
            )
            stores[ReplicatedTableDao::class.java] = store
            store
        }

    @get:Throws(StorageException::class)
    val searchIndexDao: SearchIndexDao
        get() = synchronized(this) {
            val accessor = stores[SearchIndexDao::class.java]
            if (accessor is SearchIndexDao) {
                return accessor
            }
            val store = SearchIndexDao(
                openDatabase()
            )
            stores[SearchIndexDao::class.java] = store
            store
        }

    @get:Throws(StorageException::class)
    val syncInfoStore: SyncInfoStore
        get() = synchronized(this) {
            val accessor = stores[SyncInfoStore::class.java]
            if (accessor is SyncInfoStore) {
                return accessor
            }
            val store = SyncInfoStore(
                openDatabase()
            )
            stores[SyncInfoStore::class.java] = store
            store
        }

    @get:Throws(StorageException::class)
    val replicaTableCleaner: ReplicaTableCleaner
        get() = synchronized(this) {
            val accessor = stores[ReplicaTableCleaner::class.java]
            if (accessor is ReplicaTableCleaner) {
                return accessor
            }

            // Built on the shared database like the other DAOs, so a reset also drops this
            // cleaner.
            val store = ReplicaTableCleaner(openDatabase())
            stores[ReplicaTableCleaner::class.java] = store
            store
        }
}
