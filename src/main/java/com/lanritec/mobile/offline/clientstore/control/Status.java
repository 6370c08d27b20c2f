package com.lanritec.mobile.offline.clientstore.control;

public enum Status {
    IDLE,
    SCHEDULED,
    PREPARING,
    REPLICATING,
    FINALIZING
}
