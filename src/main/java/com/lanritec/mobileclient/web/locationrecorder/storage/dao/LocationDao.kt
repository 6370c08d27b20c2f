package com.lanritec.mobileclient.web.locationrecorder.storage.dao

import com.lanritec.mobileclient.web.locationrecorder.storage.entities.Location

/**
 * Suspend DAO for stored locations: the built Kotlin copy of the first commit's LocationDao.java
 * (its Kotlin callers need suspend functions), implemented by the generated LocationDaoImpl.
 */
internal interface LocationDao {
    suspend fun getAll(): List<Location>

    suspend fun insert(location: Location)

    suspend fun clear()

    /**
     * Deletes the given locations by id, so rows stored after they were read stay.
     */
    suspend fun delete(locations: List<Location>)
}
