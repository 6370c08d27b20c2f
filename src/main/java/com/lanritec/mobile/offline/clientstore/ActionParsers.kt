/*
 * Converts untyped maps and JavaScriptValue arrays into Action lists and SynchronizationItem
 * objects. The public functions delegate to private parsers, and every action, from any entry
 * point, is built by parseActionObject. Missing or wrongly typed required fields are rejected
 * through require, requireNotNull or an explicit IllegalArgumentException.
 */
package com.lanritec.mobile.offline.clientstore

import com.lanritec.mobile.offline.clientstore.model.Action
import com.lanritec.mobile.offline.clientstore.storage.SynchronizationItem
import com.lanritec.mobileclient.sdk.js.JavaScriptValue

/**
 * Parses object argument to Action instance.
 */
fun parseAction(action: Map<String, Any?>): Action {
    return parseActionObject(action)
}

/**
 * Parses JavaScriptValue to list of Actions.
 */
fun parseActionsArray(actions: JavaScriptValue): List<Action> {
    return parseActionsFromArray(actions)
}

/**
 * Parses 'actions' entry of options argument to list of Actions.
 */
fun parseActionList(options: Map<String, Any?>): List<Action> {
    return parseActionsFromMap(options)
}

/**
 * Parses object argument to SynchronizationItem instance.
 */
fun parseItem(any: Map<String, Any?>): SynchronizationItem {
    return parseItemObject(any)
}

private fun getStringArg(any: Map<String, Any?>, key: String): String? {
    // A missing key and a key mapped to null both yield null; any other non-String value fails the
    // require below.
    val value = (any[key] ?: return null)
    require(value is String) { "argument $key must be a String" }
    return value
}

private fun parseActionObject(action: Map<String, Any?>): Action {
    require(action.containsKey("metadata")) { "action requires 'metadata' key to be set" }
    require(action.containsKey("data")) { "action requires 'data' key to be set" }
    // The safe casts give null for non-map values, so the require checks below reject, for
    // example, metadata given as a string even though the key exists.
    val metadata = action["metadata"] as? Map<String, Any?>
    val data = action["data"] as? Map<String, Any?>
    require(metadata is Map<*, *>) { "action requires 'metadata' to be an object" }
    require(data is Map<*, *>) { "action requires 'data' to be an object" }

    // Absent options count as empty, so each flag defaults to false; a flag is looked up by its
    // ActionOption constant's name, for example the key "lax".
    val options = (action["options"] as Map<String, Any?>?) ?: emptyMap()
    return Action(
        metadata,
        data,
        isLax = (options[ClientStoreWebViewPlugin.ActionOption.lax.name] as Boolean?) ?: false,
        isNegligible = (options[ClientStoreWebViewPlugin.ActionOption.negligible.name] as Boolean?)
            ?: false,
        isSilent = (options[ClientStoreWebViewPlugin.ActionOption.silent.name] as Boolean?) ?: false
    )
}

private fun parseActionsFromArray(actions: JavaScriptValue): List<Action> {
    // Null and undefined pass this check as well as arrays; each element from asList must then be
    // a non-null object map.
    require(actions.isNull() || actions.isUndefined() || actions.isArray()) { "actions is required to be an array" }
    return actions.asList().map {
        requireNotNull(it) { "Action can't be created from null object" }
        val action = it as? Map<String, Any?>
            ?: throw IllegalArgumentException("Invalid action format. Action is expected as JavaScript object")
        parseActionObject(action)
    }
}

private fun parseActionsFromMap(options: Map<String, Any?>): List<Action> {
    // A missing 'actions' key gives an empty list; a present key must hold a list, whose elements
    // are each parsed as an action.
    if (options.containsKey("actions")) {
        require(options["actions"] is List<*>) { "'actions' is expected to be and array of objects" }
        return (options["actions"] as List<Map<String, Any?>>).map {
            parseActionObject(it)
        }
    }

    return emptyList()
}

private fun parseItemObject(item: Map<String, Any?>): SynchronizationItem {
    val type = getStringArg(item, "type")
    val handle = getStringArg(item, "handle")
    val data = getStringArg(item, "content")
    val url = getStringArg(item, "url")
    // type and handle are required, plus at least one of content or url; when both are set,
    // content wins in the when below, so content "x" with url "u" builds the three-argument item.
    require(type != null && handle != null && (data != null || url != null)) { "items require 'type', 'handle' and 'content' or 'url' set" }

    return when {
        data != null -> SynchronizationItem(type, handle, data)
        url != null -> SynchronizationItem(type, handle, data, url)
        else -> throw IllegalArgumentException("item options must have 'data' or 'url' set")
    }
}
