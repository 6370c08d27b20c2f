/*
 * Declares suspend-style access to Recorder storage: list all, look one up by identifier, insert,
 * update, delete a batch and clear. Results arrive through each Continuation, and the returned
 * Object is either the value or a suspension marker.
 */
package com.lanritec.mobileclient.web.locationrecorder.storage.dao;

import com.lanritec.mobileclient.web.locationrecorder.storage.entities.Recorder;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import java.util.List;

public interface RecorderDao {
    Object getAll(Continuation<? super List<Recorder>> continuation);

    Object getByIdentifier(String identifier, Continuation<? super Recorder> continuation);

    Object insert(Recorder recorder, Continuation<? super Unit> continuation);

    Object update(Recorder recorder, Continuation<? super Unit> continuation);

    Object delete(Recorder[] recorders, Continuation<? super Unit> continuation);

    Object clear(Continuation<? super Unit> continuation);
}
