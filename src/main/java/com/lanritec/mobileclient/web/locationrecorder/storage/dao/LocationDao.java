/*
 * Declares suspend-style access to Location storage (list all, insert one, clear); each result
 * arrives through the Continuation, and the returned Object is either the value or a suspension
 * marker.
 */
package com.lanritec.mobileclient.web.locationrecorder.storage.dao;

import com.lanritec.mobileclient.web.locationrecorder.storage.entities.Location;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import java.util.List;

public interface LocationDao {
    Object getAll(Continuation<? super List<Location>> continuation);

    Object insert(Location location, Continuation<? super Unit> continuation);

    Object clear(Continuation<? super Unit> continuation);
}
