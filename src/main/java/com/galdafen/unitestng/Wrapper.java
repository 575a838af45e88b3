/*
 * Contract for running one test directory with its merged properties.
 */
package com.galdafen.unitestng;

import java.io.File;
import java.util.Properties;

public interface Wrapper {
  void run(Properties testProperties, File dir) throws Throwable;
}
