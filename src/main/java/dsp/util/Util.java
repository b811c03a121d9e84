package dsp.util;

import dsp.graph.Component;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * File helpers and identifier forms shared by the library.
 */
public class Util {

	public static String loadFile(File file) throws IOException {
		// Always decoded as UTF-8, whatever the platform default.
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	public static byte[] loadFileBin(String file) throws IOException {
		// Reads the whole file into memory.
		return Files.readAllBytes(new File(file).toPath());
	}

	public static void saveFile(File file, String content) throws IOException {
		// Replaces an existing file; the folder must already exist.
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Copies a file, creating the target's folder when it is missing.
	 */
	public static void copyFile(String from, String to) throws IOException {
		File target = new File(to);
		if (target.getParentFile() != null)
			target.getParentFile().mkdirs();
		// Replaces an existing target.
		Files.copy(new File(from).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * The C constant form of a name: every character that is not a letter or digit becomes '_',
	 * and letters are upper-cased, so "Gain Level-2" becomes "GAIN_LEVEL_2".
	 */
	public static String capitaliseC(String name) {
		return Component.cify(name).toUpperCase();
	}
}
