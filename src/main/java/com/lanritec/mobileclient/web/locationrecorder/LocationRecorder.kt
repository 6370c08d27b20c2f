package com.lanritec.mobileclient.web.locationrecorder

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.lanritec.mobile.offline.clientstore.ClientStoreManager
import com.lanritec.mobileclient.sdk.PegaCoreHolder
import com.lanritec.mobileclient.sdk.log.Logger
import com.lanritec.mobileclient.sdk.oidc.AuthenticationListener
import com.lanritec.mobileclient.sdk.oidc.AuthenticationSession
import com.lanritec.mobileclient.web.locationrecorder.controller.LocationRecorderController
import com.lanritec.mobileclient.web.locationrecorder.controller.LocationSender
import com.lanritec.mobileclient.web.locationrecorder.controller.LocationSenderScheduler
import com.lanritec.mobileclient.web.locationrecorder.controller.SensorProviderFactory
import com.lanritec.mobileclient.web.locationrecorder.storage.LocationRecorderDatabase
import com.lanritec.mobileclient.web.locationrecorder.storage.entities.Recorder
import com.lanritec.mobileclient.web.locationrecorder.storage.entities.Recorder.RecorderAction
import com.lanritec.mobileclient.web.locationrecorder.storage.entities.RecorderConfiguration
import kotlinx.coroutines.launch
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService

/**
 * Location data recorder which can be used to record device's location for further sending the collected records.
 */
internal class LocationRecorder(private val controller: LocationRecorderController) {

  /**
   * Interface which allows notifying the desired applicant on the recorder status change.
   */
  interface StatusObserver {
    /**
     * Callback method which is called when the status of the specific recorder has been changed.
     *
     * @param recorderId - Identifier of the recorder, which status has been changed.
     * @param status - New status of the recorder with the given id.
     */
    fun onStatusChanged(recorderId: String, status: Recorder.RecorderStatus)
  }

  companion object {
    /**
     * Declared before `instance` on purpose: companion properties initialize in textual order, so
     * moving `database` below `instance` would pass it uninitialized (null) to the controller and
     * sender.
     */
    private val database = LocationRecorderDatabase.getDatabase()

    /**
     * One process-wide recorder; every public method, observer and sender task goes through this
     * controller, so all share one listener list and one database.
     */
    private val instance = LocationRecorder(
      LocationRecorderController(
        database,
        SensorProviderFactory(),
        LocationSender(database) { action -> ClientStoreManager.getInstance().execute(action) },
        buildController()
      )
    )

    /**
     * Returns an instance of the Location Recorder in order to allow processing the data.
     *
     * @return Instance of the Location Recorder ready for use.
     */
    fun getInstance(): LocationRecorder {
      return instance
    }

    private fun buildController(): LocationSenderScheduler {
      val executor: ScheduledExecutorService = Executors.newScheduledThreadPool(1)
      val senderTask = LocationSenderTask()
      // A single thread means scheduled runs never overlap on the executor. The task only launches
      // a coroutine and returns, though, so flushes themselves can still run concurrently in the
      // core scope. The period unit is set by LocationSenderScheduler.
      return LocationSenderScheduler(executor, senderTask, 30L)
    }
  }

  /**
   * Adds a status observer for the Recorder.
   *
   * @param observer - observer which should be added to the list.
   * @return - returns true in case collection has been modified, false otherwise.
   */
  fun addObserver(observer: StatusObserver): Boolean {
    return controller.listeners.add(observer)
  }

  /**
   * Create the instance of Location recorder
   *
   * @param recorderId  Unique identifier of the Location recorder
   * @param config      Configuration settings which has to be applied to the Location recorder
   * @param sessionId   Unique identifier of the collected data set.
   * @throws IllegalArgumentException in case if recorder already exists for the provided recorder id.
   */
  suspend fun createRecorder(recorderId: String, config: RecorderConfiguration, sessionId: String?): Recorder {
    // A duplicate id throws before anything is created or logged, so the existing recorder is left
    // untouched.
    if (controller.getRecorderById(recorderId) != null) {
      throw IllegalArgumentException("Recorder '$recorderId' already exists")
    }
    val recorder = controller.createRecorder(recorderId, config, sessionId)
    Logger.info("LocationRecorder", "Created new recorder, details: $recorder")
    return recorder
  }

  /**
   * Method provides instance of the Recorder object by dedicated identifier.
   *
   * @param recorderId Unique identifier of the Recorder object.
   * @return Entity of the Recorder object, or null if there is none.
   */
  suspend fun getRecorder(recorderId: String): Recorder? {
    return controller.getRecorderById(recorderId)
  }

  /**
   * Returns list of all known LocationRecorders.
   *
   * @return list of all known recorders.
   */
  suspend fun getRecorders(): List<Recorder> {
    return controller.getAllRecorders()
  }

  /**
   * Pauses the recorder with the given id.
   *
   * @param recorderId  Unique identifier of the Location recorder
   */
  suspend fun pauseRecorder(recorderId: String) {
    controller.updateRecorderStatus(recorderId, RecorderAction.PAUSE)
  }

  /**
   * Method allows to remove recorder.
   *
   * @param recorderId  Unique identifier of the Location recorder
   */
  suspend fun removeRecorder(recorderId: String) {
    controller.deleteRecorder(recorderId)
    Logger.debug("LocationRecorder", "Recorder '$recorderId' has been removed")
  }

  /**
   * Removes a status observer from the Recorder.
   *
   * @param observer - observer which should be removed from the list.
   * @return - returns `true` in case collection has been modified, `false` otherwise.
   */
  fun removeObserver(observer: StatusObserver): Boolean {
    return controller.listeners.remove(observer)
  }

  /**
   * Resumes the recorder with the given id.
   *
   * @param recorderId  Unique identifier of the Location recorder
   */
  suspend fun resumeRecorder(recorderId: String) {
    controller.updateRecorderStatus(recorderId, RecorderAction.RESUME)
  }

  /**
   * Sets an attribute data for the recorder.
   *
   * @param recorderId  Unique identifier of the recorder which attributes should be updated
   * @param attributes  Attributes which has to be set for the recorder
   */
  suspend fun setAttributes(recorderId: String, attributes: String?) {
    controller.updateRecorderAttributes(recorderId, attributes)
    Logger.debug("LocationRecorder", "Updated attributes of recorder '$recorderId' to: $attributes")
  }

  /**
   * Starts the recorder with the given id.
   *
   * @param recorderId  Unique identifier of the Location recorder
   */
  suspend fun startRecorder(recorderId: String) {
    controller.updateRecorderStatus(recorderId, RecorderAction.START)
  }

  /**
   * Stops the recorder with the given id.
   *
   * @param recorderId  Unique identifier of the Location recorder
   */
  suspend fun stopRecorder(recorderId: String) {
    controller.updateRecorderStatus(recorderId, RecorderAction.STOP)
  }

  /**
   * Removes all recorders when the user is about to be logged out.
   */
  inner class AuthenticationObserver : AuthenticationListener {
    override fun onLogout(session: AuthenticationSession) {
      // Deletion runs asynchronously, so this callback returns before the recorders are gone.
      PegaCoreHolder.getPegaCore().getScope().launch {
        controller.deleteAll()
      }
    }
  }

  /**
   * Reconfigures the recorders and reschedules sending when the activity is created for an authenticated user.
   */
  inner class ActivityLifecycleObserver : DefaultLifecycleObserver {
    override fun onCreate(owner: LifecycleOwner) {
      // If the user is not authenticated, nothing is reconfigured or scheduled when the activity
      // is created.
      if (PegaCoreHolder.getPegaCore().getOidcSession().isAuthenticated) {
        Logger.debug("LocationRecorder", "Reconfiguring LocationRecorder on the activity startup")
        PegaCoreHolder.getPegaCore().getScope().launch {
          // A failed reconfiguration is swallowed so the sender task is still rescheduled; a
          // failure in rescheduling is not caught here.
          runCatching { controller.reconfigureService() }
          controller.rescheduleSenderTask()
        }
      }
    }
  }

  class LocationSenderTask : Runnable {
    override fun run() {
      PegaCoreHolder.getPegaCore().getScope().launch {
        // Reached only after the companion has finished initializing, because the scheduler is
        // built during that initialization, so getInstance() returns the fully built recorder.
        getInstance().controller.flushSender()
      }
    }
  }
}
