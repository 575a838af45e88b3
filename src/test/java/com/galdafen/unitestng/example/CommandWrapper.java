/*
 * Example wrapper that runs a test directory's "command" property in that directory, saves its
 * standard output to a temporary file and compares it with expected.txt.
 */
package com.galdafen.unitestng.example;

import java.io.File;
import java.io.FileWriter;
import java.util.Properties;

import com.galdafen.unitestng.FileComparison;
import com.galdafen.unitestng.UniTestNG;
import com.galdafen.unitestng.Wrapper;

public class CommandWrapper implements Wrapper {
  public void run(Properties testProperties, File dir) throws Throwable {
    UniTestNG.ExecResult result = new UniTestNG.ExecResult();
    // Splitting on single spaces means no argument can itself contain a space.
    UniTestNG.exec(testProperties.getProperty("command").split(" "), null, dir, result);
    File output = File.createTempFile("output", ".txt");
    output.deleteOnExit();
    FileWriter writer = new FileWriter(output);
    writer.write(result.stdout);
    writer.close();
    FileComparison.compareFilesContent(new File(dir, "expected.txt"), output);
  }
}
