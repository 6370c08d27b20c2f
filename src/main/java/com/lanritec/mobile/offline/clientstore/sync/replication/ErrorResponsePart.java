package com.lanritec.mobile.offline.clientstore.sync.replication;

/**
 * Base class for error parts of the server's response.
 */
public class ErrorResponsePart extends ResponsePart
{
}
