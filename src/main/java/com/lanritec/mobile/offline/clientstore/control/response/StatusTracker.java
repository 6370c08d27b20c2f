/*
 * Contract for holding the current Status, resetting it and taking a caller-supplied timestamp.
 */
package com.lanritec.mobile.offline.clientstore.control.response;

import com.lanritec.mobile.offline.clientstore.control.Status;

public interface StatusTracker {

    Status getStatus();

    void setStatus(Status stopped);

    void reset();

    void setTimestamp(long timestamp);

}
