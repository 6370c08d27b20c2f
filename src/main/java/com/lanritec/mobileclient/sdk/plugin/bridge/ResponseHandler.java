/*
 * Handles a list of JavaScriptValue arguments given a Resolver, and may throw JSONException.
 */
package com.lanritec.mobileclient.sdk.plugin.bridge;

import com.lanritec.mobileclient.sdk.js.JavaScriptValue;
import com.lanritec.mobileclient.sdk.js.Resolver;

import java.util.List;

import org.json.JSONException;

public interface ResponseHandler {

  void handle(List<JavaScriptValue> args, Resolver resolver) throws JSONException;
}
