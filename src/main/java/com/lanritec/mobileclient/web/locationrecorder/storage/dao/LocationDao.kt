package com.lanritec.mobileclient.web.locationrecorder.storage.dao

import com.lanritec.mobileclient.web.locationrecorder.storage.entities.Location

/**
 * Suspend DAO for stored locations (the Kotlin form of LocationDao.java, which the generated
 * LocationDaoImpl implements).
 */
internal interface LocationDao {
    suspend fun getAll(): List<Location>

    suspend fun insert(location: Location)

    suspend fun clear()
}
