/*
 * Runs synchronization with the server on a background thread. start() loads the client id and
 * spawns a thread running runLoop, which sleeps for any scheduledDelay and then calls runSync,
 * repeating while a pass leaves a new delay set. Each runSync pass reloads stored sync info and
 * drops a stale pending sync. It then runs bundle initialization if storage is not ready and
 * uploads pending files. Finally it either generates a new sync id and forwards queued actions, or
 * sends a replication request for the existing id. Server answers go to a ResponseProcessor that
 * reports back through the callbacks StatusTracker, and each failure is mapped in runSync to an
 * ErrorCode handed to finishWithError.
 */
package com.lanritec.mobile.offline.clientstore.control;

import com.lanritec.mobile.offline.clientstore.ErrorCode;
import com.lanritec.mobile.offline.clientstore.IdGenerator;
import com.lanritec.mobile.offline.clientstore.InitializationState;
import com.lanritec.mobile.offline.clientstore.app.injection.ClientStoreHolder;
import com.lanritec.mobile.offline.clientstore.control.bundling.BundleLoaderFactory;
import com.lanritec.mobile.offline.clientstore.control.progress.ProgressPhase;
import com.lanritec.mobile.offline.clientstore.control.progress.ProgressTracker;
import com.lanritec.mobile.offline.clientstore.control.response.ProcessContext;
import com.lanritec.mobile.offline.clientstore.control.response.QueueNotEmptyException;
import com.lanritec.mobile.offline.clientstore.control.response.ResponseProcessor;
import com.lanritec.mobile.offline.clientstore.control.response.ResponseProcessorFactory;
import com.lanritec.mobile.offline.clientstore.control.response.StatusTracker;
import com.lanritec.mobile.offline.clientstore.errors.StoreException;
import com.lanritec.mobile.offline.clientstore.httpmapsreplicator.data.CustomTableMetadata;
import com.lanritec.mobile.offline.clientstore.httpmapsreplicator.data.TransferInfo;
import com.lanritec.mobile.offline.clientstore.net.CommunicationHandler;
import com.lanritec.mobile.offline.clientstore.net.HttpResponseException;
import com.lanritec.mobile.offline.clientstore.net.ResponseData;
import com.lanritec.mobile.offline.clientstore.net.UnauthorizedException;
import com.lanritec.mobile.offline.clientstore.response.BufferedChunkReader;
import com.lanritec.mobile.offline.clientstore.storage.ClientStorage;
import com.lanritec.mobile.offline.clientstore.storage.StorageException;
import com.lanritec.mobile.offline.clientstore.storage.DatabaseException;
import com.lanritec.mobile.offline.clientstore.storage.settings.SettingsStore;
import com.lanritec.mobile.offline.clientstore.transport.ClientStoreException;
import com.lanritec.mobile.offline.clientstore.transport.InterruptedStoreException;
import com.lanritec.mobile.offline.clientstore.transport.StoreFailureException;
import com.lanritec.mobile.offline.clientstore.transport.http.DataSaveReport;
import com.lanritec.mobile.offline.clientstore.transport.http.DataSyncReport;
import com.lanritec.mobile.offline.clientstore.transport.http.JsonException;
import com.lanritec.mobile.offline.clientstore.transport.http.JsonPayload;
import com.lanritec.mobile.offline.clientstore.transport.http.NetworkException;
import com.lanritec.mobileclient.sdk.log.Logger;

import java.net.URISyntaxException;
import java.util.Date;
import java.util.List;

/**
 * Orchestrates synchronization with the server
 */
public class SynchController {

	private static final String TAG = "SynchController";

	/**
	 * These collaborators are package-private so SynchControllerInjector can assign them; the
	 * constructor requests that injection for this instance.
	 */
	BinaryUploader binaryUploader;
	ClientStorage storage;
	SettingsStore settingsStore;
	CommunicationHandler communicationHandler;
	BundleLoaderFactory bundleLoaderFactory;
	ResponseProcessorFactory responseProcessorFactory;

	/**
	 * Volatile because stop() reads it from another thread; finishWithError, onCancelled, abort
	 * and stop set it back to null.
	 */
	private volatile Thread syncThread;

	/**
	 * Passed to every outgoing request and to every response processor; only setConfig assigns it.
	 */
	private SynchronizationConfig syncConfig;
	/** Current synchronization status */
	private Status status = Status.IDLE;
	/** Flag saying if synchronization should stop ASAP */
	private volatile boolean stopRequested=false;
	/** If set, means that 'sync' should be scheduled after so much time */
	private Long scheduledDelay=null;
	/** Client id */
	private String clientId;
	/** Id of current synchronization. Null if idle */
	private String syncId;
	/**
	 * Milliseconds since the epoch, taken either from the stored synchronization timestamp or from
	 * the clock when a new sync id is generated.
	 */
	private long lastSyncTime;
	/** Progress reporter */
	private ProgressTracker progressReporter;
	/** Event listener */
	private ClientStoreEventListener listener;

	/**
	 * Default constructor
	 */
	public SynchController() {
		// Until this injection runs, the collaborator fields above are null.
		ClientStoreHolder.getComponent().injectJobControl(this);
	}

	/**
	 * Sends sync request and processes the server's answer
	 *
	 * @param status    pending sync status
	 * @param content   data to put in the request
	 * @param listener  listener notified when the request is sent
	 * @throws UnauthorizedException   on authentication error
	 * @throws ClientStoreException    on general client store error
	 * @throws URISyntaxException      on invalid service url
	 */
	private void sendSyncRequest(TransferInfo status, JsonPayload content, CommunicationHandler.SyncListener listener)
			throws UnauthorizedException, ClientStoreException, URISyntaxException {
		Logger.info(TAG, "Sending synchronization request");

		// A null response is turned into NetworkException, so runSync reports it as
		// NETWORK_FAILURE without rejecting soft transactions.
		ResponseData data = communicationHandler.sendRequest(content, syncConfig, listener);

		if (data==null)
			throw new NetworkException();

		final BufferedChunkReader reader = new BufferedChunkReader(data.getStream(), data.getCharset());
		final ProcessContext ctx = new ProcessContext(reader, status);

		// The last argument is false here, while initializeIfNeeded passes true; both processors
		// report back through the same callbacks object.
		final ResponseProcessor processor = responseProcessorFactory.createProcessor(callbacks, progressReporter, syncConfig, false);
		processor.processResponse(ctx);
	}

	/**
	 * Executes a single pass of synchronization
	 */
	private void runSync() {
		// The order matters: storeSyncInfo sets syncId from storage, and clearPendingSync,
		// uploadPendingFiles and startSync all branch on that value. For example, if
		// clearPendingSync drops a stale id, files are uploaded and a fresh id is generated in the
		// same pass.
		try {
			TransferInfo status = loadSyncInfo();
			storeSyncInfo(status);
			this.status = Status.PREPARING;
			clearPendingSync();
			initializeIfNeeded();
			uploadPendingFiles();
			startSync(status);
		}
		catch (com.lanritec.mobile.offline.clientstore.core.ClientStoreException e) {
			// This catch is for the core ClientStoreException, not the transport one caught
			// further down. An IO cause is reported as a network failure; otherwise the error may
			// still be an HTTP 400 protocol negotiation, and only if not is it INTERNAL without
			// rejecting soft transactions.
			if (e.hasIoException())
				handleCommunicationError(new NetworkException(e.getIoException()));
			else if (!handleHttpUpgrade(e))
			{
				Logger.error(TAG, "Error uploading files", e);
				finishWithError(ErrorCode.INTERNAL, e.getMessage(), false);
			}
		}
		catch (StoreException e) {
			Logger.error(TAG, "Error downloading files, internal problem with saving files.", e);
			finishWithError(ErrorCode.INTERNAL, e.getMessage(), true);
		}
		catch (InterruptedStoreException e) {
			handleInterrupt(e);
		}
		catch (URISyntaxException e) {
			Logger.info(TAG, "Incorrect synchronization URL", e);
			finishWithError(ErrorCode.INTERNAL, e.getMessage(), false);
		}
		catch (StorageException e) {
			// A DatabaseException cause with error code 0 is reported with the logged-off message
			// and keeps soft transactions; any other storage failure rejects them.
			if (!(e.getCause() instanceof DatabaseException)
					|| ((DatabaseException) e.getCause()).getErrorCode() != 0)
			{
				finishWithError(ErrorCode.CLIENT_DB_FAILURE, e.getMessage(), true);
				Logger.debug(TAG, "SQL storage error", e);
			}
			else
				finishWithError(ErrorCode.CLIENT_DB_FAILURE, "Unable to access the database because user is logged off.", false);
		}
		catch (UnauthorizedException e) {
			Logger.debug(TAG, "Authentication error", e);
			finishWithError(ErrorCode.AUTHENTICATION_FAILURE, e.getMessage(), true);
		}
		catch (JsonException e) {
			Logger.debug(TAG, "Wrong synchronization response", e);
			finishWithError(ErrorCode.CLIENT_PARSING_FAILURE, e.getMessage(), true);
		}
		catch (StoreFailureException e) {
			// A server failure may carry an HTTP 400 with a protocol version header, which
			// negotiateProtocol handles instead of a plain SERVER_FAILURE.
			if (!handleHttpUpgrade(e))
			{
				Logger.debug(TAG, "Server failure", e);
				finishWithError(ErrorCode.SERVER_FAILURE, e.getMessage(), true);
			}
		}
		catch (NetworkException e) {
			handleCommunicationError(e);
		}
		catch (QueueNotEmptyException e) {
			// Unlike the other cases, this ends the run through abort, which notifies onCancelled
			// rather than onError.
			abort();
		}
		catch (ClientStoreException e) {
			Logger.debug(TAG, "Internal error", e);
			finishWithError(ErrorCode.INTERNAL, e.getMessage(), true);
		}
		catch (IllegalStateException e) {
			// This also catches the IllegalStateException that startReplication throws when the
			// stored sync info is null.
			Logger.debug(TAG, "Internal error", e);
			finishWithError(ErrorCode.INTERNAL, e.getMessage(), false);
		}
	}

	private void handleCommunicationError(NetworkException e)
	{
		Logger.debug(TAG, "Communication broken", e);
		finishWithError(ErrorCode.NETWORK_FAILURE, e.getMessage(), false);
	}

	/**
	 * Ends the current run. When softPending is true it first rejects soft transactions; a failure
	 * there is appended to the message instead of being thrown. For example, a null message with a
	 * failed rejection reaches the listener as "[No message]" followed by the extra line.
	 */
	private void finishWithError(ErrorCode code, String message, boolean softPending) {
		if (message==null)
			message="[No message]";

		Logger.error(TAG, message);

		if (softPending) {
			try {
				storage.rejectSoftTransaction();
			} catch (ClientStoreException e) {
				Logger.debug(TAG, "Cannot write item", e);
				message += "\n\nAdditionally, rejecting soft transactions failed: "+e.getMessage();
			}
		}
		status = Status.IDLE;
		syncThread = null;
		// While stop() is running, stopRequested is true, so errors caused by the shutdown are not
		// sent to the listener.
		if (!stopRequested)
			listener.onError(code, message);
	}

	/**
	 * A sync id left from an earlier pass is discarded only if unforwarded actions remain. Its
	 * soft transaction is rejected and syncId is cleared, so startSync generates a new id.
	 */
	private void clearPendingSync() throws StorageException {
		if (syncId!=null) {
			if (storage.countUnforwardedActions(true, false)>0) {
				storage.rejectSoftTransaction();
				syncId = null;
			}
		}
	}

	/**
	 * When nothing was forwarded, a zero delay makes runLoop start another pass right away instead
	 * of ending the thread.
	 */
	private void startOrSchedule() throws UnauthorizedException, ClientStoreException, URISyntaxException {
		if (!tryResumeSync())
			scheduledDelay = 0L;
	}

	/**
	 * Reached through callbacks.reset(); it ends the run like finishWithError but reports
	 * onFinished, and it stays silent during stop().
	 */
	private void onCancelled() {
		status = Status.IDLE;
		syncThread = null;
		if (!stopRequested)
			listener.onFinished();
	}

	/**
	 * Returns true when the error was consumed here, either by finishing with a protocol error or
	 * by rescheduling. Only an HTTP 400 cause that carries the version header qualifies; anything
	 * else returns false, so the caller reports its own error.
	 */
	private boolean handleHttpUpgrade(Exception e) {
		Throwable cause = e.getCause();
		HttpResponseException httpe;
		if (cause!=null && cause instanceof HttpResponseException) {
			httpe = (HttpResponseException) cause;
			if (httpe.getStatusCode()==400)  {
				String headerValue = httpe.getHeader("Pega-DataSync-Protocol-Version");
				if (headerValue !=null)
					return negotiateProtocol(headerValue);
			}
		}
		return false;
	}

	/**
	 * Saves the server's version, drops the soft transaction and sets a zero delay, so runLoop
	 * retries at once with the new version. The listener is not told.
	 */
	private void changeProtocolVersion(int serverVersion) {
		try {
			settingsStore.setClientProtocolVersion(serverVersion);
			this.storage.rejectSoftTransaction();
			scheduledDelay=0L;
			Logger.debug(TAG, "Client change protocol version to "+serverVersion+" and schedule new synchronization.");
		} catch (StorageException e) {
			finishWithError(ErrorCode.CLIENT_DB_FAILURE, e.getMessage(), true);
			Logger.error(TAG, "SQL storage error", e);
		}
	}

	/**
	 * Storage errors here are only logged. Status and thread are still reset, and onCancelled is
	 * called even when stop() is in progress.
	 */
	private void abort() {
		Logger.debug(TAG, "Aborting.");
		try {
			storage.rejectSoftTransaction();
			storage.deleteForwardedActions();
		} catch (StorageException e) {
			Logger.error(TAG, "Aborting failed.", e);
		}
		status = Status.IDLE;
		syncThread = null;
		listener.onCancelled();
	}

	/**
	 * Worked cases, with a stored client version of 4: header "5" switches to version 5 and
	 * retries, "7" gives PROTOCOL_VERSION_TOO_HIGH, "3" gives PROTOCOL_VERSION_TOO_LOW, and "abc"
	 * or "0" gives SERVER_FAILURE. A header equal to the client version returns false, so the
	 * original error is reported.
	 */
	private boolean negotiateProtocol(String headerValue) {
		int serverVersion;
		try {
			serverVersion = Integer.parseInt(headerValue);
		} catch (NumberFormatException ex) {
			Logger.error(TAG, "Protocol negotiation failed. Bad server protocol version number.", ex);
			serverVersion = -1;
		}

		if (serverVersion<1)
		{
			finishWithError(ErrorCode.SERVER_FAILURE, "Protocol negotiation failed. Server protocol version not a number > 0.", true);
			return true;
		}

		int clientVersion = settingsStore.getClientProtocolVersion();

		if (serverVersion!=clientVersion)
		{
			ErrorCode code;
			String errorMessage;
			// Because the first test already excludes versions above 5, the second branch is
			// reached only for exactly 5.
			if (serverVersion> 5)
			{
				code = ErrorCode.PROTOCOL_VERSION_TOO_HIGH;
				errorMessage = "Protocol negotiation failed. Client max supported protocol version less than required by the server. Client upgrade needed.";
			} else if (serverVersion >= 5)
			{
				changeProtocolVersion(serverVersion);
				return true;
			} else {
				code = ErrorCode.PROTOCOL_VERSION_TOO_LOW;
				errorMessage = "Protocol negotiation failed. Client not support server protocol version. Server upgrade needed.";
			}

			finishWithError(code, errorMessage, true);
			return true;
		}
		return false;
	}

	private void startReplication(TransferInfo syncInfo) throws UnauthorizedException, ClientStoreException, URISyntaxException {
		if (syncInfo==null)
			throw new IllegalStateException("Synchronization info can't be null");

		// The global ClientStoreSettings flag is set from the sync info's full-sync flag before
		// the request goes out.
		ClientStoreSettings.getInstance().setEnabled(syncInfo.isFullSync());
		// Response processors read this REPLICATING status through callbacks.getStatus().
		status = Status.REPLICATING;

		sendSyncRequest(syncInfo, createRequest(syncInfo), new RequestSentListener());
	}

	private JsonPayload createRequest(TransferInfo syncInfo) throws StorageException {
		// The upload flag comes from needsUpload, and custom table metadata is attached only when
		// storage lists some.
		DataSaveReport.Builder builder = new DataSaveReport.Builder(syncInfo, clientId, storage);
		List<CustomTableMetadata> pending = storage.listCustomTableMetadata();
		if (!pending.isEmpty())
			builder.setCustomTablesMetadata(new CustomTableMetadataWriter(pending));
		builder.setEnabled(needsUpload());
		return builder.build();
	}

	private JsonPayload createDownloadRequest(TransferInfo syncInfo) throws StorageException {
		DataSyncReport.Builder builder = new DataSyncReport.Builder(syncInfo, clientId);
		boolean uploadRequired = needsUpload();
		// Known handles are sent only when no upload is required, and the first-sync flag is set
		// to that same needsUpload result.
		if (!uploadRequired)
			builder.setClientStoreContent(new KnownHandlesSerializer(storage));
		List<CustomTableMetadata> pending = storage.listCustomTableMetadata();
		if (!pending.isEmpty())
			builder.setCustomTablesMetadata(new CustomTableMetadataWriter(pending));
		builder.setActions(new ActionsJsonWriter(storage));
		builder.setFirstSync(uploadRequired);
		// The request is marked partial when storage is in the BUNDLE_PROCESSED initialization
		// state.
		builder.setPartial(isBundleProcessed());
		return builder.build();
	}

	/**
	 * The stored synchronizationTimestamp is used as the last sync time, mirroring generateSyncId, which saves the id
	 * and timestamp together.
	 */
	private void storeSyncInfo(TransferInfo status) {
		// With null info, syncId is cleared but lastSyncTime keeps its previous value.
		if (status!=null) {
			syncId=status.getSynchronizationId();
			lastSyncTime=status.getSynchronizationTimestamp();
		} else
			syncId = null;
	}

	private void loadClientId() {
		try {
			// On failure, finishWithError leaves status IDLE, which start() checks to avoid
			// spawning the thread.
			clientId = storage.getOrCreateInstallationId();
		} catch (StorageException e) {
			Logger.debug(TAG, "Internal error.", e);
			finishWithError(ErrorCode.CLIENT_DB_FAILURE, e.getMessage(), false);
		}
	}

	private void generateSyncId() {
		try {
			// The installation row is promoted first, then the new id and the current time are
			// stored together. If either step fails, syncId is left null so startSync stops.
			storage.promoteInstallationRow();
			syncId = new IdGenerator().generateSynchronizationId();
			lastSyncTime = new Date().getTime();
			storage.updateSynchronizationId(syncId, lastSyncTime);
		} catch (StorageException e) {
			syncId = null;
			Logger.debug(TAG, "Internal error.", e);
			finishWithError(ErrorCode.CLIENT_DB_FAILURE, e.getMessage(), false);
		}
	}

	private TransferInfo loadSyncInfo() throws StorageException {
		TransferInfo ret = storage.getSyncStatus();
		// Stored info without a synchronization id counts as no sync in progress.
		if (ret!=null && ret.getSynchronizationId()==null)
			ret = null;
		return ret;
	}

	private void uploadPendingFiles() throws com.lanritec.mobile.offline.clientstore.core.ClientStoreException {
		// Files are uploaded only between syncs (no current syncId) and only while file forwarding
		// is enabled. If the upload throws, UPLOAD_COMPLETED is never reported and runSync handles
		// the core exception.
		if (syncId==null && settingsStore.getFileForwardingState()) {
			progressReporter.setPhase(ProgressPhase.UPLOAD_STARTED);
			binaryUploader.startUpload(clientId);
			progressReporter.setPhase(ProgressPhase.UPLOAD_COMPLETED);
		}
	}

	private void initializeIfNeeded() throws StorageException {
		// Bundling runs only when storage is not READY. It uses a processor created with the true
		// flag, in contrast to sendSyncRequest.
		if (storage.getInitializationState() == InitializationState.READY)
			return;

		final ResponseProcessor processor = responseProcessorFactory.createProcessor(callbacks, progressReporter, syncConfig,
			true);
		bundleLoaderFactory.createLoader(progressReporter, processor).startBundling();
	}

	private void handleInterrupt(Exception e) {
		if (!stopRequested) {
			// During stop() an interrupt is expected, so it is only logged and the run is not
			// finished here; stop() resets the state itself.
			Logger.warning(TAG, "Synchronization interrupted", e);
			finishWithError(ErrorCode.INTERNAL, e.getMessage(), false);
		}
		else
			Logger.info(TAG, "Synchronization interrupted");
	}

	/**
	 * Starts a new synchronization, or continues the current one.
	 *
	 * @throws UnauthorizedException    on authorization failure
	 * @throws URISyntaxException       on invalid service url
	 * @throws ClientStoreException     on error connected with the internal data structures
	 */
	private void startSync(TransferInfo syncInfo) throws UnauthorizedException, ClientStoreException, URISyntaxException {
		// With no sync id, a new one is generated and queued actions are forwarded or another pass
		// is scheduled. With an existing id, the replication request for the stored info is sent.
		if (syncId == null) {
			generateSyncId();
			if (syncId == null)
				return;
			startOrSchedule();
		}
		else
			startReplication(syncInfo);
	}

	private boolean needsUpload() {
		// All three parts must hold. For example, a batch size of 0 returns false even when
		// forwarded actions exist.
		return (storage.getBatchSize() > 0) && storage.hasForwardedActions() && (storage.countForwardableActions() > 0 || settingsStore.getNumberOfRequestChunks() > 0);
	}

	private boolean isBundleProcessed() throws StorageException {
		return (InitializationState.BUNDLE_PROCESSED == storage.getInitializationState());
	}

	/**
	 * Main loop body
	 */
	private void runLoop() {
		do
		{
			// The delay is read once into a local, so the value slept on is the one tested.
			Long delay = scheduledDelay;
			if (delay!=null) {
				status = Status.SCHEDULED;
				try {
					Thread.sleep(delay);
				} catch (InterruptedException e) {
					// An interrupted sleep ends the loop and with it the sync thread.
					handleInterrupt(e);
					return;
				}
			}

			// Cleared before the pass, so the loop repeats only if this pass sets a new delay
			// through startOrSchedule, changeProtocolVersion or callbacks.setTimestamp.
			scheduledDelay = null;
			runSync();
		}
		while (scheduledDelay !=null);
	}

	/**
	 * If the storage is initialized, sends a download request and returns 'true'.
	 *
	 * @return 'true' if the request was sent, 'false' otherwise
	 * @throws UnauthorizedException    on authorization failure
	 * @throws URISyntaxException       on invalid service URL
	 * @throws ClientStoreException     on error connected to data structures
	 */
	private boolean tryResumeSync() throws UnauthorizedException, ClientStoreException, URISyntaxException {
		// The download request is built and sent only when forwardQueuedActions reports true,
		// using sync status freshly read from storage.
		if (storage.forwardQueuedActions()) {
			TransferInfo syncInfo = storage.getSyncStatus();

			sendSyncRequest(syncInfo, createDownloadRequest(syncInfo), new RequestSentListener());
			return true;
		}

		return false;
	}

	/**
	 * Sets event listener used to respond to synchronization events
	 *
	 * @param listener  listener to respond to events
	 */
	public void setListener(ClientStoreEventListener listener) {
		// This must be called before start(), which calls progressReporter.reset(); each call
		// replaces the tracker.
		this.progressReporter = new ProgressTracker(listener);
		this.listener = listener;
	}

	/**
	 * Sets the synchronization configuration
	 *
	 * @param config    synchronization configuration
	 */
	public void setConfig(SynchronizationConfig config) {
		this.status = Status.PREPARING;
		this.syncConfig =config;
	}

	/**
	 * Configures the file uploader
	 *
	 * @param config    binary service configuration
	 */
	public void setHandler(BinaryServiceConfig config) {
		binaryUploader.configure(config);
	}

	/**
	 * Starts the service, if it hasn't been started yet
	 */
	public void start() {
		// Status is set to PREPARING so that IDLE afterwards can only mean loadClientId failed.
		status = Status.PREPARING;
		loadClientId();
		if (status == Status.IDLE)
			return;
		progressReporter.reset();
		// Only thread creation is synchronized, so concurrent start() calls spawn at most one live
		// sync thread.
		synchronized(this) {
			if (syncThread == null || !syncThread.isAlive()) {
				syncThread = new Thread(() -> runLoop());
				syncThread.start();
			}
		}
	}

	/**
	 * Stops any and all synchronization, including file upload
	 */
	public void stop() {
		// The order is: flag the stop so listener errors are suppressed, cancel uploads, interrupt
		// the thread, wait for the communication handler, then join. If the caller is interrupted
		// while waiting, status is not set to IDLE, but the finally block still clears the flag
		// and thread.
		stopRequested = true;
		cancelAll();
		try {
			final Thread thisThread = syncThread;
			if (thisThread!=null && thisThread.isAlive()) {
				thisThread.interrupt();
				communicationHandler.waitForCompletion(thisThread);
				thisThread.join();
			}
			status = Status.IDLE;
		} catch (InterruptedException e) {
			Logger.debug(TAG, "ReplicatedService was interrupted.", e);
		}
		finally {
			stopRequested = false;
			syncThread =null;
		}
	}

	/**
	 * Stops file upload
	 */
	public void cancelAll() {
		binaryUploader.stop();
	}
	
	public void setDataPath(String localPath)
	{
		// The given path is passed to binaryUploader.stopFile.
		binaryUploader.stopFile(localPath);
	}

	/** Returns client id */
	public String getClientId() {
		return clientId;
	}

	/** Returns current status */
	public Status getStatus() {
		return status;
	}

	/** Returns current synchronization id, or 'null' if idle */
	public String getSyncId() {
		return syncId;
	}

	/** Returns the synchronization timestamp */
	public long getLastSyncTime() {
		return lastSyncTime;
	}

	/**
	 * Reports REQUEST_SENT only for non-chunked requests.
	 */
	private class RequestSentListener implements CommunicationHandler.SyncListener
	{
		@Override
		public void onResult(boolean isChunked)
		{
			if (!isChunked)
				progressReporter.setPhase(ProgressPhase.REQUEST_SENT);
		}
	}

	/**
	 * This is the interface response processors use to drive the controller. reset() ends the run
	 * via onCancelled. setTimestamp stores its value as scheduledDelay, so runLoop sleeps that
	 * many milliseconds and makes another pass; for example, 30000 waits 30 seconds.
	 */
	private StatusTracker callbacks = new StatusTracker()
	{
		@Override
		public Status getStatus()
		{
			return SynchController.this.getStatus();
		}

		@Override
		public void reset()
		{
			onCancelled();
		}

		@Override
		public void setTimestamp(long val)
		{
			scheduledDelay = val;
		}

		@Override
		public void setStatus(Status val)
		{
			status=val;
		}
	};
}
