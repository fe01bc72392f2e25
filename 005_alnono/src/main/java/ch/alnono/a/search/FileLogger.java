/*
 * Appends text to the file at path, and when synchronous is set it makes writers take turns
 * through a private lock.
 */
package ch.alnono.a.search;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

public final class FileLogger {
	
	private final String path;
	
	private final Object lock = new Object();
	
    private final boolean synchronous;

    public FileLogger(final String path, final boolean synchronous) {
        this.path = path;
        this.synchronous = synchronous;
    }

    public final void log(final String text) {
        if (synchronous) {
            synchronized (lock) {
                append(text);
            }
        } else {
            append(text);
        }
    }

    private void append(final String text) {
    	if (text == null) {
    		return;
    	}
        try {
            var filePath = Paths.get(path);
            filePath.getFileName();
            // APPEND without CREATE needs the file to exist already. A missing file or any other
            // IOException prints the path to stdout, and the text is lost. Bytes use the platform
            // default charset.
            Files.write(filePath, text.getBytes(), StandardOpenOption.APPEND);
        } catch (IOException ex) {
            System.out.println("Error writing to file: " + path);
        }
    }

}
