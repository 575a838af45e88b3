/*
 * TestNG tests for FileComparison that build files in fresh temporary directories and check which
 * exception a mismatch raises and what it reports. They cover line-by-line comparison, tail mode,
 * custom line matchers, the message text of whole-file checks and the recursive comparison of
 * directory trees. UniTestNGTest also reuses the write and tempDir helpers.
 */
package com.galdafen.unitestng;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.expectThrows;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.testng.annotations.Test;

import com.galdafen.unitestng.FileComparison.ComparisonMode;
import com.galdafen.unitestng.FileComparison.FileSizesAreDifferentException;
import com.galdafen.unitestng.FileComparison.FilesOrDirectoriesAreDifferentException;
import com.galdafen.unitestng.FileComparison.LinesAreDifferentException;

public class FileComparisonTest {

  /**
   * Parent directories are created first so that nested names such as "sub/b.txt" work; the file
   * is returned so that it can be passed inline.
   */
  static File write(File file, String content) throws IOException {
    file.getParentFile().mkdirs();
    FileWriter writer = new FileWriter(file);
    writer.write(content);
    writer.close();
    return file;
  }

  /**
   * Each call yields a new, empty directory, so tests never see each other's files.
   */
  static File tempDir() throws IOException {
    return Files.createTempDirectory("unitestng").toFile();
  }

  @Test
  public void compareFilesByLines() throws Exception {
    File dir = tempDir();
    File ref = write(new File(dir, "ref"), "a\nb\n");
    // Identical content must pass without throwing.
    FileComparison.compareFilesByLines(ref, write(new File(dir, "same"), "a\nb\n"));
    LinesAreDifferentException lines = expectThrows(LinesAreDifferentException.class,
        () -> FileComparison.compareFilesByLines(ref, write(new File(dir, "changed"), "a\nx\n")));
    assertEquals(new Object[] {lines.getLineNum(), lines.getRefLine(), lines.getFileLine()}, new Object[] {2, "b", "x"});
    FileSizesAreDifferentException size = expectThrows(FileSizesAreDifferentException.class,
        () -> FileComparison.compareFilesByLines(ref, write(new File(dir, "short"), "a\n")));
    // The reference has 2 lines and this file has 1, so the expected file is the longer one.
    assertEquals(size.getKind(), FileSizesAreDifferentException.Kind.EXPECTED_FILE_IS_LONGER);
    size = expectThrows(FileSizesAreDifferentException.class,
        () -> FileComparison.compareFilesByLines(ref, write(new File(dir, "long"), "a\nb\nc\n")));
    assertEquals(size.getKind(), FileSizesAreDifferentException.Kind.EXPECTED_FILE_IS_SHORTER);
  }

  @Test
  public void tailModeAndMatcher() throws Exception {
    File dir = tempDir();
    // The reference has no trailing newline and holds the two lines "b" and "c".
    File ref = write(new File(dir, "ref"), "b\nc");
    // In TAIL mode the reference is checked against the file's last lines, so "a\nb\nc" passes
    // because its last two lines are "b" and "c".
    FileComparison.compareFilesByLines(ref, write(new File(dir, "file"), "a\nb\nc"), ComparisonMode.TAIL);
    expectThrows(LinesAreDifferentException.class,
        () -> FileComparison.compareFilesByLines(ref, write(new File(dir, "other"), "b\nb\nx"), ComparisonMode.TAIL));
    // The matcher gets the reference line first and the file line second, so "b1".startsWith("b")
    // holds and ENTIRE mode passes despite the suffixes.
    FileComparison.compareFilesByLines(ref, write(new File(dir, "prefixed"), "b1\nc2\n"), ComparisonMode.ENTIRE,
        (r, s) -> s.startsWith(r));
  }

  @Test
  public void compareFilesContentMessages() throws Exception {
    File dir = tempDir();
    File ref = write(new File(dir, "ref"), "a\nb\n");
    FileComparison.compareFilesContent(ref, write(new File(dir, "same"), "a\nb\n"));
    File changed = write(new File(dir, "changed"), "a\nx\n");
    // Content mismatches are reported as canonical path, line number, the found line, then the
    // expected line.
    assertMessage(ref, changed, changed.getCanonicalPath() + ":2: 'x', expected: 'b'");
    File longer = write(new File(dir, "long"), "a\nb\nc\n");
    assertMessage(ref, longer, longer.getCanonicalPath() + ": file is too long , expected file has 2 lines only");
    File shorter = write(new File(dir, "short"), "a\n");
    assertMessage(ref, shorter, shorter.getCanonicalPath() + ": file is too short (1 lines), expected file is longer");
    File missing = new File(dir, "missing");
    // A file that is absent but present in the reference is reported as expected to exist.
    assertMessage(ref, missing, missing.getCanonicalPath() + ": file or directory expected to exist");
    // A type mismatch is reported in both directions, naming the kind that was expected and the
    // kind that was found.
    assertMessage(ref, dir, dir.getCanonicalPath() + ": regular file expected, directory found");
    assertMessage(dir, ref, ref.getCanonicalPath() + ": directory expected, regular file found");
  }

  /**
   * Asserts the exact message of the FilesOrDirectoriesAreDifferentException raised by
   * compareFilesContent.
   */
  private void assertMessage(File ref, File file, String message) {
    assertEquals(expectThrows(FilesOrDirectoriesAreDifferentException.class,
        () -> FileComparison.compareFilesContent(ref, file)).getMessage(), message);
  }

  @Test
  public void compareAllFilesInSubdirs() throws Exception {
    File refDir = tempDir();
    write(new File(refDir, "a.txt"), "a\n");
    write(new File(refDir, "sub/b.txt"), "b\n");
    write(new File(refDir, "sub/c.txt"), "c\n");
    // CVS and .svn contents exist only in the reference tree, and the expected messages below
    // never mention them, so the tree comparison leaves those directories out.
    write(new File(refDir, "sub/CVS/Entries"), "cvs\n");
    write(new File(refDir, ".svn/entries"), "svn\n");
    new File(refDir, "d").mkdir();
    // A tree compared with itself, including the empty directory "d", must pass.
    FileComparison.compareAllFilesInSubdirs(refDir, refDir);

    File outDir = tempDir();
    write(new File(outDir, "a.txt"), "a\n");
    write(new File(outDir, "sub/b.txt"), "x\n");
    // "d" is a regular file here but a directory in the reference.
    write(new File(outDir, "d"), "not a directory\n");
    // The output tree comes first and the reference second, and every difference goes into one
    // exception whose message has one line each.
    String[] lines = expectThrows(FilesOrDirectoriesAreDifferentException.class,
        () -> FileComparison.compareAllFilesInSubdirs(outDir, refDir)).getMessage().split("\n");
    // Sorting makes the assertion independent of the order in which files are visited.
    Arrays.sort(lines);
    String out = outDir.getCanonicalPath();
    // a.txt matches, so there are exactly three messages: the type mismatch, the changed line and
    // the missing c.txt.
    assertEquals(lines, new String[] {out + "/d: directory expected, regular file found",
        out + "/sub/b.txt:1: 'x', expected: 'b'", out + "/sub/c.txt: file or directory expected to exist"});
  }
}
