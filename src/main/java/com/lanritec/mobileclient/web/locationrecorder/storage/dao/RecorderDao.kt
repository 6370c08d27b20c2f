package com.lanritec.mobileclient.web.locationrecorder.storage.dao

import com.lanritec.mobileclient.web.locationrecorder.storage.entities.Recorder

/**
 * Suspend DAO for recorders, looked up by row id or by identifier string: the built Kotlin copy of
 * the first commit's RecorderDao.java (its Kotlin callers need suspend functions), implemented by
 * the generated RecorderDaoImpl.
 */
internal interface RecorderDao {
    /**
     * Rows are found by row id or by getByIdentifier's string. These two keys are different and
     * not interchangeable.
     */
    suspend fun getAll(): List<Recorder>

    /**
     * Returns null when no row matches.
     */
    suspend fun getByIdentifier(identifier: String): Recorder?

    suspend fun insert(recorder: Recorder)

    suspend fun update(recorder: Recorder)

    /**
     * All given recorders are deleted by id inside one transaction.
     */
    suspend fun delete(recorders: Array<Recorder>)

    /**
     * Removes every recorder, whereas delete removes only the ones it is given.
     */
    suspend fun clear()
}
