/*
 * Records the status of an intercepted System.exit call so that callers can read it back.
 */
package com.galdafen.unitestng;

public class ExitException extends SecurityException {
  private final int status;

  public ExitException(int status) {
    super("System.exit(" + status + ") called");
    this.status = status;
  }

  public int getStatus() {
    return status;
  }
}
