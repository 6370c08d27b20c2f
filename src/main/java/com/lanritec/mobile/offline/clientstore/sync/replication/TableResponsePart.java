package com.lanritec.mobile.offline.clientstore.sync.replication;

/**
 * Base class for response parts that concern a table.
 */
public abstract class TableResponsePart extends ResponsePart
{
}
