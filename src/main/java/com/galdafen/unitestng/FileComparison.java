/*
 * Compares an output file or directory tree against reference copies line by line and reports a
 * mismatch as an exception. compareFilesByLines reads the reference and the file in step and
 * throws a typed exception on a differing line or a length mismatch. compareFilesContent first
 * checks that the file exists and is the same kind as the reference, then turns those typed
 * exceptions into one exception with a readable message. compareAllFilesInSubdirs runs that check
 * for every file collected under a reference directory, gathers the messages and throws once at
 * the end. The shorter overloads use ENTIRE mode and a null matcher, which means exact string
 * equality.
 */
package com.galdafen.unitestng;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.List;

public class FileComparison {
  /**
   * ENTIRE compares from the first line on; TAIL compares the reference only against the last
   * lines of the file.
   */
  public static enum ComparisonMode {
    ENTIRE, TAIL
  };

  public static void compareFilesByLines(File ref, File file)
      throws FileSizesAreDifferentException, LinesAreDifferentException,
      IOException {
    compareFilesByLines(ref, file, ComparisonMode.ENTIRE, null);
  }

  public static void compareFilesByLines(File ref, File file,
      ComparisonMode mode)
      throws FileSizesAreDifferentException, LinesAreDifferentException,
      IOException {
    compareFilesByLines(ref, file, mode, null);
  }

  /**
   * Receives the reference line first and the line under test second; returning true accepts the
   * pair.
   */
  public interface StringMatcher {
    boolean matches(String ref, String str);
  }
  
  public static void compareFilesByLines(File ref, File file,
      ComparisonMode mode, StringMatcher matcher)
      throws FileSizesAreDifferentException, LinesAreDifferentException,
      IOException {
    int start_line = mode == ComparisonMode.TAIL ? (
            FileUtil.calculateNumberOfLines(file)
            - FileUtil.calculateNumberOfLines(ref) + 1
    ) : 1;
    LineNumberReader file_reader = null;
    LineNumberReader ref_reader = null;
    try {
      file_reader = new LineNumberReader(new FileReader(file));
      ref_reader = new LineNumberReader(new FileReader(ref));
      while (file_reader.ready()) {
        // This is checked before the next file line is read, so the line number in the exception
        // is the number of file lines already read when the reference ran out.
        if (!ref_reader.ready()) {
          throw new FileSizesAreDifferentException(
                  FileSizesAreDifferentException.Kind.EXPECTED_FILE_IS_SHORTER,
                  ref, file,
                  file_reader.getLineNumber());
        }
        String file_line = file_reader.readLine();
        // getLineNumber is 1-based after readLine; lines skipped in TAIL mode leave the reference
        // reader where it is.
        if (file_reader.getLineNumber() < start_line) continue;
        String ref_line = ref_reader.readLine();
        boolean equal = matcher == null
            ? ref_line.equals(file_line)
            : matcher.matches(ref_line, file_line);
        if (!equal) {
          throw new LinesAreDifferentException(ref, file, 
                file_reader.getLineNumber(), ref_line, file_line);
        }
      }
      // Reached only after every file line has matched; any remaining reference input means the
      // file is shorter than expected.
      if (ref_reader.ready()) {
        throw new FileSizesAreDifferentException(
                FileSizesAreDifferentException.Kind.EXPECTED_FILE_IS_LONGER, ref, file,
                file_reader.getLineNumber());
      }
    } finally {
      // Closes whichever readers were opened, including when opening the second one fails.
      if (file_reader != null) file_reader.close();
      if (ref_reader != null) ref_reader.close();
    }
  }

  /**
   * Base for the two comparison failures; lineNum is counted in the file under test, not the
   * reference.
   */
  public static abstract class FilesAreDifferentException extends Exception {
    private File ref;
    private File file;
    private int lineNum;

    public FilesAreDifferentException(File ref, File file, int line) {
      this.ref = ref;
      this.file = file;
      this.lineNum = line;
    }

    public File getRef() {
      return ref;
    }

    public File getFile() {
      return file;
    }

    public int getLineNum() {
      return lineNum;
    }
  }

  public static class FileSizesAreDifferentException extends
      FilesAreDifferentException {
    private static final long serialVersionUID = -8397840198572872055L;
    public static enum Kind { EXPECTED_FILE_IS_LONGER, EXPECTED_FILE_IS_SHORTER, LINES_ARE_DIFFERENT };
    private Kind kind;

    public FileSizesAreDifferentException(Kind kind, File ref, File file,
        int line) {
      super(ref, file, line);
      this.kind = kind;
    }

    public Kind getKind() {
      return kind;
    }
  }

  public static class LinesAreDifferentException extends
      FilesAreDifferentException {
    private static final long serialVersionUID = -4022825091738009649L;
    private String refLine;
    private String fileLine;

    public LinesAreDifferentException(File ref, File file, int lineNumber,
        String refLine, String fileLine) {
      super(ref, file, lineNumber);
      this.refLine = refLine;
      this.fileLine = fileLine;
    }

    public String getRefLine() {
      return refLine;
    }

    public String getFileLine() {
      return fileLine;
    }

  }

  public static class FilesOrDirectoriesAreDifferentException extends
      Exception {
    public FilesOrDirectoriesAreDifferentException(String msg) {
      super(msg);
    }

    public FilesOrDirectoriesAreDifferentException(String msg, Throwable cause) {
      super(msg, cause);
    }
  }

  public static void compareFilesContent(File ref, File file) throws IOException,
      FilesOrDirectoriesAreDifferentException {
    compareFilesContent(ref, file, ComparisonMode.ENTIRE, null);
  }

  public static void compareFilesContent(File ref, File file, ComparisonMode mode)
      throws IOException, FilesOrDirectoriesAreDifferentException {
    compareFilesContent(ref, file, mode, null);
  }

  /**
   * The reference decides which kind is expected; when both are directories the method returns
   * without comparing anything inside them.
   */
  public static void compareFilesContent(File ref, File file, ComparisonMode mode, StringMatcher matcher)
      throws IOException, FilesOrDirectoriesAreDifferentException {
    if (!file.exists()) {
      throw new FilesOrDirectoriesAreDifferentException(
          file.getCanonicalPath()
              + ": file or directory expected to exist");
    }
    if (ref.isDirectory()) {
      if (!file.isDirectory()) {
        throw new FilesOrDirectoriesAreDifferentException(
            file.getCanonicalPath()
                + ": directory expected, regular file found");
      }
      return;
    } else if (file.isDirectory()) {
      throw new FilesOrDirectoriesAreDifferentException(
          file.getCanonicalPath()
              + ": regular file expected, directory found");
    }
    try {
      compareFilesByLines(ref, file, mode, matcher);
    } catch (FileSizesAreDifferentException e) {
      // Each kind becomes a message that starts with the file's canonical path and uses the line
      // count carried by the exception.
      switch (e.getKind()) {
      case EXPECTED_FILE_IS_LONGER:
        throw new FilesOrDirectoriesAreDifferentException(
            file.getCanonicalPath() + ": file is too short ("
                + e.getLineNum() + " lines), expected file is longer",
            e);
      case EXPECTED_FILE_IS_SHORTER:
        throw new FilesOrDirectoriesAreDifferentException(
            file.getCanonicalPath() + ": file is too long , expected file has "
                + e.getLineNum() + " lines only",
            e);
      default:
        throw new FilesOrDirectoriesAreDifferentException(
            "Unexpected FileSizesAreDifferent.Kind: " + e.getKind(), e);
      }
    } catch (LinesAreDifferentException e) {
      // The message reads as "path:line: 'actual', expected: 'reference'", with the file's line
      // first.
      throw new FilesOrDirectoriesAreDifferentException(
          file.getCanonicalPath() + ":" + e.getLineNum() + ": '"
              + e.getFileLine() + "', expected: '" + e.getRefLine() + "'",
          e);
    }
  }
    
  /**
   * Separates the collected messages; it falls back to "\n" when the property is not set.
   */
  private static final String endl = System.getProperty("line.separator", "\n");

  public static void compareAllFilesInSubdirs(File out_dir, File ref_dir)
      throws IOException, FilesOrDirectoriesAreDifferentException {
    compareAllFilesInSubdirs(out_dir, ref_dir, ComparisonMode.ENTIRE, null);
  }

  public static void compareAllFilesInSubdirs(File out_dir, File ref_dir,
      ComparisonMode mode) throws IOException, FilesOrDirectoriesAreDifferentException {
    compareAllFilesInSubdirs(out_dir, ref_dir, mode, null);
  }

  public static void compareAllFilesInSubdirs(File out_dir, File ref_dir,
      ComparisonMode mode, StringMatcher matcher) throws IOException, FilesOrDirectoriesAreDifferentException {
    List<File> files_to_compare = new ArrayList<File>();
    FileUtil.collectFilesInSubdir(files_to_compare, ref_dir,
        new FileUtil.MaskFilenameFilter(".+", "CVS|\\.svn"));
    // Stripping this many characters leaves the path relative to the reference root: for root /r
    // and file /r/a/b.txt the tail is /a/b.txt.
    int ref_dir_full_path_len = ref_dir.getCanonicalPath().length();
    StringBuffer sb = new StringBuffer();
    boolean is_different = false;
    for (File f : files_to_compare) {
      String file_name_tail = f.getCanonicalPath().substring(
          ref_dir_full_path_len);
      try {
        // The reference file is passed first; its counterpart is out_dir's canonical path plus the
        // same tail.
        compareFilesContent(f, new File(out_dir.getCanonicalPath() + file_name_tail), mode, matcher);
      } catch (FilesOrDirectoriesAreDifferentException e) {
        // A separator goes only between messages, never before the first, and the loop goes on so
        // that every mismatch is reported.
        if (is_different) sb.append(endl);
        is_different = true;
        sb.append(e.getMessage());
      }
    }
    if (is_different) {
      throw new FilesOrDirectoriesAreDifferentException(sb.toString());
    }
  }
}
