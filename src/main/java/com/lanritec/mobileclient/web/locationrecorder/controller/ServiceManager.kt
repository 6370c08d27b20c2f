package com.lanritec.mobileclient.web.locationrecorder.controller

import com.lanritec.mobileclient.web.locationrecorder.storage.entities.Recorder

/**
 * Starts, reconfigures and stops the location sampling so that it matches the recorders in the
 * database.
 */
internal interface ServiceManager {

    /**
     * Raised when the sampling cannot be brought in line with the recorders.
     */
    open class ServiceException(message: String, cause: Throwable? = null) : Exception(message, cause)

    /**
     * Samples locations while at least one recorder is recording, with the settings of the
     * recording ones, and stops sampling otherwise.
     */
    @Throws(ServiceException::class)
    fun reconfigure(recorders: List<Recorder>)
}
