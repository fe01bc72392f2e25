/*
 * Appends text to one named file, one call at a time per instance; a write error is printed to
 * standard output and not thrown.
 */
package ch.alnono.solver.io;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

public final class FileLogger
{
	private final Object lock = new Object();
	private final String fileName;


	public FileLogger(String fileName){
		this.fileName = fileName;
	}

	// ------------------------------------------------------------------------------------------------
	public final void appendLine(String content){
		// Calls on the same instance run one after another on the private lock.
		synchronized (lock){
			if (content != null)
				try
				{
					Path path = Paths.get(fileName);
					path.getFileName();
					// APPEND without CREATE needs an existing file; otherwise the IOException goes
					// to the catch. No line break is added, and getBytes uses the platform default
					// charset.
					Files.write(path, content.getBytes(), StandardOpenOption.APPEND);
				} catch (IOException e) {
					System.out.println("Error writing to file: " + fileName);
				}
		}
	}
}
