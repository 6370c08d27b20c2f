package com.lanritec.mobile.offline.clientstore.storage;

import com.lanritec.mobile.offline.clientstore.errors.ClientStoreFiles;
import com.lanritec.mobile.offline.clientstore.storage.database.DatabaseProvider;
import com.lanritec.mobile.offline.clientstore.storage.settings.SettingsStore;

/**
 * Helper class which sets the fields of {@link BaseStorageService}.
 */
public final class StorageFieldSetters {

	/**
	 * Sets the {@link BaseStorageService#databaseStore} field of the provided
	 * storage service.
	 * 
	 * @param storageService	The storage service where the
	 * 							{@link BaseStorageService#databaseStore} field
	 * 							should be set.
	 * @param databaseStore		The object which should be set as the 
	 * 							{@link BaseStorageService#databaseStore} field.
	 */
	public static void setStore(final BaseStorageService storageService,
								final DatabaseStore databaseStore) {
		// Writes the field directly, with no null check and no synchronization.
		storageService.databaseStore = databaseStore;
	}
	
	/**
	 * Sets the {@link BaseStorageService#databaseProvider} field of the provided
	 * storage service.
	 * 
	 * @param storageService	The storage service where the
	 * 							{@link BaseStorageService#databaseProvider} field
	 * 							should be set.
	 * @param databaseProvider	The object which should be set as the
	 * 							{@link BaseStorageService#databaseProvider} field.
	 */
	public static void setCache(final BaseStorageService storageService,
								final DatabaseProvider databaseProvider) {
		// Replaces any provider already set; no check is made on the caller.
		storageService.databaseProvider = databaseProvider;
	}
	
	/**
	 * Sets the {@link BaseStorageService#files} field of the provided
	 * storage service.
	 * 
	 * @param storageService	The storage service where the
	 * 							{@link BaseStorageService#files} field
	 * 							should be set.
	 * @param listener			The object which should be set as the 
	 * 							{@link BaseStorageService#files} field.
	 */
	public static void setConfig(final BaseStorageService storageService,
								 final ClientStoreFiles listener) {
		// Stored as is; a null listener is accepted.
		storageService.files = listener;
	}
	
	/**
	 * Sets the {@link BaseStorageService#settingsStore} field of the provided
	 * storage service.
	 * 
	 * @param storageService	The storage service where the
	 * 							{@link BaseStorageService#settingsStore} field
	 * 							should be set.
	 * @param settingsStore		The object which should be set as the
	 * 							{@link BaseStorageService#settingsStore} field.
	 */
	public static void setRecords(final BaseStorageService storageService,
	                              final SettingsStore settingsStore) {
		// The settingsStore field receives a SettingsStore even though the setter is named
		// setRecords.
		storageService.settingsStore = settingsStore;
	}
}
