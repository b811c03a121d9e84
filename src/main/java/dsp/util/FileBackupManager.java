package dsp.util;

import java.io.File;

public class FileBackupManager {

	static int numBackups = 10;


	/**
	 * Keep backups on FS.
	 */
	public static boolean backup(String file) {
		File old = new File(file);
		// The backup with the highest number is deleted so the others can shift up by one.
		File oldest = new File(file + "." + numBackups);
		oldest.delete();
		// Renames run from the highest number down so no backup is overwritten; for example, .9
		// becomes .10 before .8 becomes .9.
		for (int i = numBackups - 1; i > 0; i--) {
			File bfile = new File(file + "." + i);
			File rfile = new File(file + "." + (i + 1));
			bfile.renameTo(rfile);
		}
		File backup = new File(file + ".1");
		return old.renameTo(backup);
	}


	/**
	 * Revert from .1 with .1 being most recent, .2 next.
	 */
	public static boolean restore(String file) {
		File backup = new File(file + ".1");
		File tgt = new File(file);
		// With no backup the current file is kept.
		if (!backup.exists())
			return false;
		if (tgt.exists()) {
			// The current file is removed first because renameTo may fail when the target exists.
			tgt.delete();
		}
		return backup.renameTo(tgt);
	}
}
