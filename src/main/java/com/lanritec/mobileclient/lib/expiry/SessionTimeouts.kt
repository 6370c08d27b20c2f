/*
 * Ties the inactivity and login timers to app lifecycle, PIN and authentication events, and posts
 * a sticky ExpiryListener on the EventBus once either timer has expired. Each timer is built once
 * from the container configuration's timeout in seconds and stays null when that value is zero or
 * less, so every use goes through a safe call. Going to the background records the inactivity
 * start and drops the pending login callback. Returning to the foreground either posts expiry or
 * reschedules the callback for the remaining login time. None of this runs until registerObservers
 * has been called.
 */
package com.lanritec.mobileclient.lib.expiry

import com.lanritec.mobileclient.lib.MainPinObserver
import com.lanritec.mobileclient.lib.configuration.ContainerConfigManager
import com.lanritec.mobileclient.sdk.PegaCoreHolder
import com.lanritec.mobileclient.sdk.observers.BackgroundEvent
import com.lanritec.mobileclient.sdk.observers.ForegroundEvent
import com.lanritec.mobileclient.sdk.oidc.AuthenticationListener
import com.lanritec.mobileclient.sdk.oidc.AuthenticationSession
import com.lanritec.mobileclient.sdk.utils.EventBus

/**
 * Expires the session once the app stayed in the background too long or the maximum login time has passed.
 */
object SessionTimeouts : AuthenticationListener {

  /**
   * Both timers are created on first access of this object, so configuration changes made after
   * that do not affect them.
   */
  private val inactivityTimer = createInactivityTimer()
  private val loginTimer = createLoginTimer()

  private fun createInactivityTimer(): InactivityTimer? {
    val inactivityTimeoutSeconds = ContainerConfigManager.getContainerConfiguration().authentication.inactivityTimeout
    // Converts seconds to milliseconds, e.g. 300 becomes 300000.
    if (inactivityTimeoutSeconds > 0) return InactivityTimer(inactivityTimeoutSeconds * 1000)

    return null
  }

  private fun createLoginTimer(): LoginTimer? {
    val loginTimeout = ContainerConfigManager.getContainerConfiguration().authentication.loginTimeout
    // The callback fires only while the handler callback is still posted, which is while the app
    // is in the foreground.
    if (loginTimeout > 0) return LoginTimer(loginTimeout * 1000) { postSessionExpired() }
    return null
  }

  private fun isTimedOut(): Boolean {
    // A timer that is not configured counts as not expired.
    return (inactivityTimer?.isExpired ?: false) || (loginTimer?.isExpired ?: false)
  }

  /**
   * clear runs before schedule so that no login time is stored; schedule then stores the current
   * time and posts the full timeout.
   */
  private fun resetTimers() {
    loginTimer?.clear()
    inactivityTimer?.cancel()
    loginTimer?.schedule()
  }

  private fun onBackgroundEvent(event: BackgroundEvent) {
    inactivityTimer?.start()
    // Only the posted callback is removed; the stored login time stays so that the foreground
    // check can measure elapsed time.
    loginTimer?.cancelPending()
  }

  /**
   * If nothing has expired, schedule posts timeout minus elapsed time. For a timeout of 3600000 ms
   * with login 1000000 ms ago, the callback fires in 2600000 ms.
   */
  private fun onForegroundEvent(event: ForegroundEvent) {
    if (isTimedOut()) {
      postSessionExpired()
    } else {
      loginTimer?.schedule()
    }
  }

  private fun onPinUnlockEvent(event: MainPinObserver.UnlockEvent) {
    resetTimers()
  }

  private fun postSessionExpired() {
    EventBus.postSticky(ExpiryListener())
  }

  /**
   * Removes both stored times without scheduling again, so no expiry is tracked until the next
   * authentication or unlock.
   */
  override fun onFailure(session: AuthenticationSession, cause: Throwable?) {
    loginTimer?.clear()
    inactivityTimer?.cancel()
  }

  override fun onAuthenticated(session: AuthenticationSession) {
    resetTimers()
  }

  fun registerObservers() {
    PegaCoreHolder.pegaCore.getOidcSession().addListener(this)
    EventBus.subscribe(MainPinObserver.UnlockEvent::class.java, ::onPinUnlockEvent)
    EventBus.subscribe(ForegroundEvent::class.java, ::onForegroundEvent)
    EventBus.subscribe(BackgroundEvent::class.java, ::onBackgroundEvent)
  }

  fun unregisterObservers() {
    PegaCoreHolder.pegaCore.getOidcSession().removeListener(this)
    EventBus.unsubscribe(MainPinObserver.UnlockEvent::class.java, ::onPinUnlockEvent)
    EventBus.unsubscribe(ForegroundEvent::class.java, ::onForegroundEvent)
    EventBus.unsubscribe(BackgroundEvent::class.java, ::onBackgroundEvent)
  }
}
