/*
 * Runs a group of directory-based tests under TestNG. init reads the group properties, which set
 * the root directory, the masks for choosing test directories and the name of the per-test
 * properties file; it must be called before the data provider or run. getTestDirs walks the tree
 * from the root, and TestNG calls run once per directory found. run merges the properties files
 * from the root down to that directory and hands them to the Wrapper class named by run.wrapper.
 * The exec helpers start processes and pass their output to Reporter through threads that read
 * each stream.
 */
package com.galdafen.unitestng;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.testng.Reporter;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

public abstract class UniTestNG extends TestSuiteBase {
  protected File testGroupDir;
  protected Properties testGroupProperties;
  protected File testRootDir;
  protected String testDirMask;
  protected String nonTestDirMask;
  protected String testPropertiesFileName;

  public File getTestGroupDir() {
    return testGroupDir;
  }

  public File getTestRootDir() {
    return testRootDir;
  }

  public void init(File testGroupDir, Properties testGroupProperties) {
    this.testGroupDir = testGroupDir;
    this.testGroupProperties = testGroupProperties;
    // test.dir is resolved against the group directory; the default "." makes the group directory
    // itself the root.
    testRootDir = new File(this.testGroupDir, testGroupProperties.getProperty("test.dir", "."));
    testDirMask = testGroupProperties.getProperty("test.dir.mask", ".+");
    // A null mask means no directory is excluded.
    nonTestDirMask = testGroupProperties.getProperty("non.test.dir.mask", null);
    testPropertiesFileName = testGroupProperties.getProperty("test.properties", "test.properties");
  }

  public void init(String fileName)
      throws IOException {
    InputStream in = new FileInputStream(fileName);
    Properties p = new Properties();
    p.load(in);
    // The group directory is the one holding the properties file; for a bare file name
    // getParentFile is null, and test.dir is then resolved on its own.
    init(new File(fileName).getParentFile(), p);
  }

  /**
   * The masks are applied with String.matches to the whole canonical path, so a pattern must cover
   * the full path; a path that cannot be resolved is rejected after its stack trace is printed.
   */
  protected FileFilter testDirFilter = new FileFilter() {

    public boolean accept(File f) {
      try {
        return f.isDirectory()
            && ! f.isHidden()
            && f.getCanonicalPath().matches(testDirMask)
            && (nonTestDirMask == null
              || !f.getCanonicalPath().matches(nonTestDirMask)
            );
      } catch (IOException e) {
        e.printStackTrace();
        return false;
      }
    }

  };

  /**
   * Each row holds one File, and the root directory is always the first row.
   */
  @DataProvider(name = "testDirs")
  public Object[][] getTestDirs() {
    List<File> dirs = new ArrayList<File>();
    getTestDirs(dirs, testRootDir);
    int l = dirs.size();
    Object[][] res = new Object[l][];
    for (int i = 0; i < l; i++) {
      res[i] = new Object[1];
      res[i][0] = dirs.get(i);
    }
    return res;
  }

  /**
   * Walks the tree depth-first, parents before children; the starting directory is added without
   * filtering, and a rejected directory hides its whole subtree.
   */
  public void getTestDirs(List<File> dirs, File dir) {
    dirs.add(dir);
    for (File f : dir.listFiles(testDirFilter)) {
      getTestDirs(dirs, f);
    }
  }

  /**
   * Recurses up to testRootDir first, so parent files are loaded before child files and a deeper
   * file overrides any key it repeats; dir is expected to lie at or below the root.
   */
  void loadTestProperties(File dir, Properties testProperties)
      throws FileNotFoundException,
          IOException {
    if (!dir.getCanonicalFile().equals(testRootDir.getCanonicalFile())) {
      loadTestProperties(dir.getParentFile(), testProperties);
    }
    File testPropertiesFile = new File(dir, testPropertiesFileName);
    if (testPropertiesFile.exists()) {
      testProperties.load(new FileInputStream(testPropertiesFile));
    }
  }

  @Test(dataProvider = "testDirs")
  public void run(File dir)
      throws Throwable {
    Properties testProperties = new Properties();
    loadTestProperties(dir, testProperties);
    // The wrapper comes from the group properties, not the test properties; without it the test
    // does nothing and passes.
    String wrapper = testGroupProperties.getProperty("run.wrapper");
    if (wrapper != null) {
      runWrapper(testProperties, dir, wrapper);
    }
  }

  protected void runWrapper(Properties testProperties, File dir, String wrapperName)
      throws Throwable {
    // The class needs a no-argument constructor and must implement Wrapper, or the cast below
    // fails.
    Class<?> wrapperClass = Class.forName(wrapperName);
    Object wrapper = wrapperClass.newInstance();
    try {
      ((Wrapper)wrapper).run(testProperties, dir);
    } catch (ExitException e) {
      // An ExitException with status 0 counts as success; any other status fails the test.
      if (e.getStatus() != 0) {
        throw e;
      }
    }
  }

  /**
   * Filled by the two log threads and, after they finish, by the exit code.
   */
  public static class ExecResult {
    public int exitCode;
    public String stdout;
    public String stderr;

    public static final String STDOUT = "stdout";
    public static final String STDERR = "stderr";

    /**
     * name must be STDOUT or STDERR; any other value, null included, throws.
     */
    public void setStream(String name, String value) {
      if (STDOUT.equals(name)) stdout = value;
      else if (STDERR.equals(name)) stderr = value;
      else {
        throw new IllegalArgumentException(name);
      }
    }
  }

  public static int exec(String command, String[] env, File dir)
      throws IOException,
          InterruptedException {
    Reporter.log("> " + command);
    Process p = Runtime.getRuntime().exec(command, env, dir);
    Thread it = logStream(p.getInputStream());
    Thread et = logStream(p.getErrorStream());
    // Both reader threads are joined after the process ends, so all output has been logged before
    // the exit code is returned.
    p.waitFor();
    it.join();
    et.join();
    return p.exitValue();
  }

  public static int exec(String cmdarray[], String[] env, File dir)
      throws IOException, InterruptedException {
    return exec(cmdarray, env, dir, null);
  }

  public static int exec(String cmdarray[], String[] env, File dir, ExecResult result)
      throws IOException, InterruptedException {
    // The array is joined with single spaces only for the log line: {"ls", "-l"} is logged as ">
    // ls -l".
    StringBuilder sb = new StringBuilder();
    for (String s : cmdarray) {
      if (sb.length() > 0) sb.append(" ");
      sb.append(s);
    }
    Reporter.log("> " + sb);
    Process p = Runtime.getRuntime().exec(cmdarray, env, dir);
    Thread it = logStream(p.getInputStream(), ExecResult.STDOUT, result);
    Thread et = logStream(p.getErrorStream(),  ExecResult.STDERR, result);
    p.waitFor();
    it.join();
    et.join();
    // Set after the joins, so a caller finds the exit code and both captured streams together.
    if (result != null) result.exitCode = p.exitValue();
    return p.exitValue();
  }

  /**
   * Reads the whole stream with the platform default charset and logs it in one Reporter call once
   * the stream ends; a read failure appends its stack trace to the captured text.
   */
  static class LogThread extends Thread {
    private InputStream in;
    private String stream;
    private ExecResult result;

    public LogThread(InputStream in) {
      this.in = in;
    }

    public LogThread(InputStream in, String stream, ExecResult result) {
      this(in);
      this.stream = stream;
      this.result = result;
    }

    @Override
    public void run() {
      StringWriter out = new StringWriter();
      try {
        Reader r = new InputStreamReader(in);
        int b; while ((b = r.read()) != -1) out.write(b);
      } catch (IOException e) {
        e.printStackTrace(new PrintWriter(out));
      }
      String res = out.getBuffer().toString();
      Reporter.log(res);
      // The one-argument constructor leaves result null, so output is only logged.
      if (result != null) {
        result.setStream(stream, res);
      }
    }
  }

  /**
   * The thread is already started; the caller must join it to be sure its output has been logged.
   */
  public static Thread logStream(InputStream in) {
    Thread t = new LogThread(in);
    t.start();
    return t;
  }

  public static Thread logStream(InputStream in, String stream, ExecResult result) {
    Thread t = new LogThread(in, stream, result);
    t.start();
    return t;
  }
}
