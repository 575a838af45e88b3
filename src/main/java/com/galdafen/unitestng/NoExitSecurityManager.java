/*
 * Security manager that allows every permission check but turns each System.exit call into a
 * thrown ExitException carrying the status.
 */
package com.galdafen.unitestng;

import java.security.Permission;

public class NoExitSecurityManager extends SecurityManager {

  @Override
  public void checkPermission(Permission perm) {
  }

  @Override
  public void checkPermission(Permission perm, Object context) {
  }

  @Override
  public void checkExit(int status) {
    throw new ExitException(status);
  }
}
