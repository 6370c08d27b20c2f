package com.lanritec.mobile.offline.clientstore.storage;

import com.lanritec.mobile.offline.clientstore.errors.ClientStoreFiles;
import com.lanritec.mobile.offline.clientstore.storage.database.DatabaseProvider;
import com.lanritec.mobile.offline.clientstore.storage.settings.SettingsStore;

/**
 * Helper class which sets the fields of {@link BaseStorageService}.
 */
public final class StorageFieldSetters {

	/**
	 * Sets the {@link BaseStorageService#storageManager} field of the provided
	 * storage service.
	 * 
	 * @param storageService	The storage service where the
	 * 							{@link BaseStorageService#storageManager} field
	 * 							should be set.
	 * @param databaseStore		The object which should be set as the 
	 * 							{@link BaseStorageService#storageManager} field.
	 */
	public static void setStore(final BaseStorageService storageService,
								final DatabaseStore databaseStore) {
		// Writes the field directly, with no null check and no synchronization.
		storageService.storageManager = databaseStore;
	}
	
	/**
	 * Sets the {@link BaseStorageService#database} field of the provided
	 * storage service.
	 * 
	 * @param storageService	The storage service where the
	 * 							{@link BaseStorageService#database} field
	 * 							should be set.
	 * @param databaseProvider	The object which should be set as the
	 * 							{@link BaseStorageService#database} field.
	 */
	public static void setCache(final BaseStorageService storageService,
								final DatabaseProvider databaseProvider) {
		// Replaces any provider already set; no check is made on the caller.
		storageService.database = databaseProvider;
	}
	
	/**
	 * Sets the {@link BaseStorageService#fileListener} field of the provided
	 * storage service.
	 * 
	 * @param storageService	The storage service where the
	 * 							{@link BaseStorageService#fileListener} field
	 * 							should be set.
	 * @param listener			The object which should be set as the 
	 * 							{@link BaseStorageService#fileListener} field.
	 */
	public static void setConfig(final BaseStorageService storageService,
								 final ClientStoreFiles listener) {
		// Stored as is; a null listener is accepted.
		storageService.fileListener = listener;
	}
	
	/**
	 * Sets the {@link BaseStorageService#networkState} field of the provided
	 * storage service.
	 * 
	 * @param storageService	The storage service where the
	 * 							{@link BaseStorageService#networkState} field
	 * 							should be set.
	 * @param settingsStore		The object which should be set as the
	 * 							{@link BaseStorageService#networkState} field.
	 */
	public static void setRecords(final BaseStorageService storageService,
	                              final SettingsStore settingsStore) {
		// The networkState field receives a SettingsStore even though the setter is named
		// setRecords.
		storageService.networkState = settingsStore;
	}
}
