/*
 * Appends text to a single file path. A private lock serializes the writes, so concurrent calls on
 * one logger do not interleave.
 */
package ch.alnono.solver;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

public final class FileLogger {
  private final Object lock = new Object();
  private final String path;

  public FileLogger(String _path) {
    this.path = _path;
  }

  public final void append(String text) {
    synchronized (lock) {
      try {
        if (text != null) {
          Path path = Paths.get(this.path);
          StandardOpenOption mode = StandardOpenOption.APPEND;
          // With only APPEND given, Files.write fails on a missing file; the IOException is
          // printed and swallowed.
          Files.write(path, text.getBytes(), mode);
        }
      } catch (IOException e) {
        System.out.println("Error writing to file: " + path);
      }
    }
  }
}
