/*
 * Wraps a component identifier string in its own type.
 */
package com.lanritec.mobileclient.sdk.components

class ComponentId(val id: String)
