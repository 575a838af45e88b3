/*
 * Before the suite it installs a shared NoExitSecurityManager, keeping the manager set before it,
 * and after the suite restores that manager.
 */
package com.galdafen.unitestng;

import org.testng.annotations.AfterSuite;
import org.testng.annotations.BeforeSuite;

public class TestSuiteBase {

  protected static final NoExitSecurityManager noExitSecurityManager =
      new NoExitSecurityManager();

  private SecurityManager oldSecurityManager;

  @BeforeSuite
  protected void setSecurityManager() {
    oldSecurityManager = System.getSecurityManager();
    System.setSecurityManager(noExitSecurityManager);
  }

  @AfterSuite
  protected void restoreSecurityManager() {
    System.setSecurityManager(oldSecurityManager);
  }
}
