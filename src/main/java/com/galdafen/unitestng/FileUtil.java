/*
 * Helpers for counting the lines of a text file and for gathering, depth first, the entries of a
 * directory tree that pass a filename filter, such as the regex-based MaskFilenameFilter.
 */
package com.galdafen.unitestng;

import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.List;

public class FileUtil {

  /**
   * Reads to the end so that getLineNumber gives the total, counting a last line without a
   * newline; an empty file gives 0.
   */
  public static int calculateNumberOfLines(File file) throws IOException {
    LineNumberReader reader = new LineNumberReader(new FileReader(file));
    try {
      while (reader.readLine() != null);
      return reader.getLineNumber();
    } finally {
      reader.close();
    }
  }

  public static void collectFilesInSubdir(List<File> files, File dir,
      FilenameFilter filter) {
    // The filter is applied at every level, so a directory it rejects is not added and its
    // contents are never reached.
    for (File f : dir.listFiles(filter)) {
      files.add(f);
      if (f.isDirectory()) {
        collectFilesInSubdir(files, f, filter);
      }
    }
  }

  public static class MaskFilenameFilter implements FilenameFilter {
    private String mask;
    private String excludeMask;

    public MaskFilenameFilter(String mask, String excludeMask) {
      this.mask = mask;
      this.excludeMask = excludeMask;
    }

    public boolean accept(File dir, String name) {
      // String.matches must match the whole name, so both masks are full-name regular expressions.
      return name.matches(mask) && !name.matches(excludeMask);
    }
  }
}
