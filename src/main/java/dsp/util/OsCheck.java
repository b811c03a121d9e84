package dsp.util;

import java.util.Locale;

/**
 * Tells which kind of operating system runs the JVM, from the os.name property.
 */
public class OsCheck {
	public enum OSType {
		Windows, MacOS, Linux, Other
	}

	public static OSType getOperatingSystemType() {
		// The English locale keeps lower-casing the same under any default locale.
		String os = System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH);
		if (os.contains("win"))
			return OSType.Windows;
		if (os.contains("mac") || os.contains("darwin"))
			return OSType.MacOS;
		// Both "nux" and "nix" count as Linux.
		if (os.contains("nux") || os.contains("nix"))
			return OSType.Linux;
		return OSType.Other;
	}
}
