package com.ibm.contest.instrumentation.targeting;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * A utility class concerned with figuring out which class path elements have classes to
 * instrument.
 */
public class TargetPathType {

  public static enum Type {
    DIRECTORY,
    ARCHIVE,
    /**
     * Both archive and class detection go by file name only.
     */
    CLASS,
    NON_TARGET,
    /**
     * The path does not exist at the time from which the type is given.
     */
    NON_EXISTING
  }

  /**
   * @param pathElement a file or entry in the class path
   * @return the type of file designated by pathElement
   */
  public static Type getFor(File pathElement) {
    if (pathElement.isDirectory())
      return Type.DIRECTORY;
    if (pathElement.isFile()) {
      return getForPathName(pathElement.getName());
    }
    // Neither a directory nor a regular file, for example a missing path.
    return Type.NON_EXISTING;
  }

  /**
   * @param fileName a file name
   * @return whether the file name designates an archive, according to name only.
   */
  public static boolean isArchive(String fileName) {
    int len = fileName.length();
    // At least one character before a four-character ".ext" suffix: "a.jar" (length 5) qualifies,
    // ".jar" does not.
    if (len < 5) return false;
    if (fileName.charAt(len - 4) != '.') return false;
    // Case-insensitive, so "LIB.JAR" is an archive.
    String extension = fileName.substring(len - 3).toLowerCase(Locale.ENGLISH);
    return ARCHIVE_SUFFIXES.contains(extension);
  }

  private static final Set<String> ARCHIVE_SUFFIXES =
      new HashSet<String>(Arrays.asList("jar", "war", "ear", "zip"));

  @edu.umd.cs.findbugs.annotations.SuppressWarnings("DM_CONVERT_CASE")
  private static boolean isClass(String name) {
    // the ".class" suffix is matched case-insensitively
    return name.toLowerCase().endsWith(".class");
  }

  public static Type getForPathName(String fileName) {
    if (isArchive(fileName)) {
      return Type.ARCHIVE;
    }
    if (isClass(fileName)) {
      return Type.CLASS;
    } else {
      return Type.NON_TARGET;
    }
  }
}
