package dsp.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * File tree operations.
 */
public class FileCopier {

	public FileCopier() {
	}

	/**
	 * Removes the folder and everything below it; a missing folder is left as it is.
	 */
	public static void deleteTree(String path) throws IOException {
		Path root = new File(path).toPath();
		if (!Files.exists(root))
			return;
		// The stream is closed to release the open directory handles.
		try (Stream<Path> walk = Files.walk(root)) {
			// Reverse order puts children before their parents, so each folder is empty when it is
			// deleted.
			for (Path p : (Iterable<Path>) walk.sorted(Comparator.reverseOrder())::iterator)
				Files.delete(p);
		}
	}
}
