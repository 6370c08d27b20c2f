package com.lanritec.mobile.offline.clientstore.sync.replication;

/**
 * Error part without further details.
 */
public class UnknownErrorResponsePart extends ErrorResponsePart
{
  // Intentional empty body
}
