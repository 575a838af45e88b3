/*
 * Tests UniTestNG's discovery of test directories, its run step driven by a configured wrapper and
 * its exec helpers, using temporary trees built with FileComparisonTest's helpers.
 */
package com.galdafen.unitestng;

import static com.galdafen.unitestng.FileComparisonTest.tempDir;
import static com.galdafen.unitestng.FileComparisonTest.write;
import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertTrue;
import static org.testng.Assert.expectThrows;

import java.io.File;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import org.testng.Reporter;
import org.testng.annotations.Test;

public class UniTestNGTest extends TestSuiteBase {

  /**
   * Exits with the directory's "exit" property, so each test directory decides its own outcome.
   */
  public static class ExitWrapper implements Wrapper {
    public void run(Properties testProperties, File dir) {
      System.exit(Integer.parseInt(testProperties.getProperty("exit")));
    }
  }

  private UniTestNG suite(File root, Properties group) {
    UniTestNG suite = new UniTestNG() {};
    // The root and group properties are passed directly rather than read from a group file.
    suite.init(root, group);
    return suite;
  }

  @Test
  public void testDirsLeaveOutHiddenAndMaskedDirectories() throws Exception {
    File root = tempDir();
    for (String d : new String[] {"a/b", ".hidden", "skipped", "a/skipped/c"}) {
      new File(root, d).mkdirs();
    }
    Properties group = new Properties();
    // The mask matches the "/skipped" directories at any depth, and ".hidden" is left out as
    // hidden, so ".", "a" and "a/b" remain.
    group.setProperty("non.test.dir.mask", ".*/skipped");
    Set<File> dirs = new HashSet<File>();
    for (Object[] row : suite(root, group).getTestDirs()) {
      // Canonical forms let the set comparison ignore differences in path spelling.
      dirs.add(((File) row[0]).getCanonicalFile());
    }
    Set<File> expected = new HashSet<File>();
    for (String d : new String[] {".", "a", "a/b"}) {
      expected.add(new File(root, d).getCanonicalFile());
    }
    assertEquals(dirs, expected);
  }

  @Test
  public void exitStatusDecidesTheTest() throws Throwable {
    File root = tempDir();
    write(new File(root, "test.properties"), "exit=0\n");
    write(new File(root, "failing/test.properties"), "exit=3\n");
    Properties group = new Properties();
    group.setProperty("run.wrapper", ExitWrapper.class.getName());
    UniTestNG suite = suite(root, group);
    // The test expects status 0 to let run return normally, while status 3 surfaces as an
    // ExitException carrying 3.
    suite.run(root);
    ExitException e = expectThrows(ExitException.class, () -> suite.run(new File(root, "failing")));
    assertEquals(e.getStatus(), 3);
  }

  @Test
  public void execLogsOutputAndReturnsExitCode() throws Exception {
    File dir = tempDir();
    write(new File(dir, "marker.txt"), "");
    assertEquals(UniTestNG.exec("ls marker.txt", null, dir), 0);
    // exec records the command's output in TestNG's Reporter for the current test.
    assertTrue(Reporter.getOutput(Reporter.getCurrentTestResult()).contains("marker.txt\n"));
    // The test expects ls to exit with 2 when the file is absent.
    assertEquals(UniTestNG.exec("ls absent.txt", null, dir), 2);
  }

  @Test
  public void execCapturesStreams() throws Exception {
    File dir = tempDir();
    UniTestNG.ExecResult result = new UniTestNG.ExecResult();
    // The shell prints the working directory and writes non-ASCII text to stderr; the exit code is
    // both returned and stored in the result, and both streams are decoded with the accent intact.
    int code = UniTestNG.exec(new String[] {"sh", "-c", "pwd; echo érr >&2; exit 3"}, null, dir, result);
    assertEquals(code, 3);
    assertEquals(result.exitCode, 3);
    assertEquals(result.stdout, dir.getCanonicalPath() + "\n");
    assertEquals(result.stderr, "érr\n");
  }
}
