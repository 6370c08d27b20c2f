package com.lanritec.mobile.offline.clientstore.sync.replication;

/**
 * Encapsulates a single object embedded in the response stream from the server.
 */
public abstract class ResponsePart
{
  /**
   * Returns the name of class when converting to string.<br>
   * Derived classes may override to provide more information about the part.
   *
   * @return the name of a class which extends ResponsePart
   */
  @Override
  public String toString()
  {
    // Subclasses add to this name, for example "WaitResponsePart Requested to wait 5 seconds."
    return getClass().getSimpleName();
  }
}
