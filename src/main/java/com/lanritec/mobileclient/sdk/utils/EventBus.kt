package com.lanritec.mobileclient.sdk.utils

import java.util.concurrent.ConcurrentHashMap

/**
 * A simple singleton EventBus implementation with thread-safe subscription, sticky events and event inheritance
 * Sticky events are just like regular events except they don't disappear after dispatch.
 */
object EventBus {

    /**
     * Subscriber sets are plain HashSets, each accessed only while holding the lock on the set
     * itself.
     */
    private val subscribers: ConcurrentHashMap<ClassKey, HashSet<(Marker) -> Unit>> = ConcurrentHashMap()
    private val stickyEvents: ConcurrentHashMap<ClassKey, Marker> = ConcurrentHashMap()

    @Suppress("UNCHECKED_CAST")
    fun <T : Marker> getStickyEvent(eventType: Class<T>): T? {
        val key = ClassKey(eventType)
        // Exact class first; otherwise the first stored event that is an instance of the type, in
        // no defined order when several match.
        val event = stickyEvents[key] ?: stickyEvents.values.firstOrNull {
            key.isInstanceOf(it)
        }
        return eventType.cast(event) as? T
    }

    /**
     * Thread-safely dispatches an event to all registered subscribers
     * It's ok to register subscribers or send new messages from inside the subscriber method
     */
    fun dispatch(event: Marker) {
        // Snapshots the matching subscriber sets so handlers can subscribe or dispatch while
        // iterating; a new subscriber does not see the event already being dispatched.
        val subscribersCache =
            subscribers.filterKeys { it.isInstanceOf(event) }.mapValues { synchronized(it.value) { HashSet(it.value) } }.values
        subscribersCache.forEach {
            it.forEach { subscriber -> subscriber.invoke(event) }
        }
    }

    /**
     * Saves the sticky event in the bus and immediately dispatches it
     * The sticky events are stored separately, keyed by their exact class
     */
    fun postSticky(event: Marker) {
        // A later event of the same exact class replaces the earlier one.
        stickyEvents[ClassKey(event::class.java)] = event
        dispatch(event)
    }

    /**
     * Removes a sticky event from the bus. Direct match has the priority over type inheritance matching
     */
    fun <T : Marker> removeSticky(eventType: Class<T>) {
        val key = ClassKey(eventType)
        if (stickyEvents.remove(key) == null) {
            // Only one inherited match is removed, even if several stored events are instances of
            // the type.
            stickyEvents.filter {
                key.isInstanceOf(it.value)
            }.keys.firstOrNull()?.also { stickyEvents.remove(it) }
        }
    }

    /**
     * Subscribes to messages of a particular type and its descendants
     * The method returns the subscriber instance back to the caller to simplify maintaining reference to it
     */
    @Suppress("UNCHECKED_CAST")
    fun <T : Marker> subscribe(eventType: Class<T>, subscriber: (T) -> Unit): (T) -> Unit {
        val key = ClassKey(eventType)
        // getOrPut on a ConcurrentMap uses putIfAbsent, so all subscribers of a type share one set.
        val subscribersByType = subscribers.getOrPut(key) {
            HashSet()
        }
        // Unsubscribing needs this same lambda instance, since sets compare lambdas by identity.
        synchronized(subscribersByType) { subscribersByType.add(subscriber as (Marker) -> Unit) }
        return subscriber
    }

    /**
     * Unsubscribes the specified subscriber from a message type. Returns true if subscriber was unsubscribed
     */
    @Suppress("UNCHECKED_CAST")
    fun <T : Marker> unsubscribe(
        eventType: Class<T>,
        subscriber: (T) -> Unit
    ): Boolean? {
        // Null when no subscriber was ever registered for that type.
        return subscribers[ClassKey(eventType)]
            ?.let { synchronized(it) { it.remove(subscriber as (Marker) -> Unit) } }
    }
}
