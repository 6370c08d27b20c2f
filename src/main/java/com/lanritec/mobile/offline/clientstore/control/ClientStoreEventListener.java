/*
 * Callback contract for sync events: an error with a code and description, finish, cancellation,
 * and progress tagged with its phase.
 */
package com.lanritec.mobile.offline.clientstore.control;

import com.lanritec.mobile.offline.clientstore.ErrorCode;
import com.lanritec.mobile.offline.clientstore.control.progress.ProgressPhase;

/**
 * Data sync callbacks
 */

public interface ClientStoreEventListener {

    void onError(ErrorCode code, String description);

    void onFinished();

    void onProgress(double overallProgress, ProgressPhase phase);

    void onCancelled();

}
