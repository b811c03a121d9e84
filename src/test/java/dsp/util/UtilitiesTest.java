/*
 * Covers small utilities. IniFile must load, save and keep section order, and its main must print
 * the same text as toString. Logger writes to a file, FileBackupManager shifts numbered backups
 * and restores, and ZipUpdater replaces same-named entries. SourceFormatter, Progress completion,
 * Template nesting and dsp.System's user-home override and temp cleanup are checked too. Work
 * happens in a per-test temp folder, except for two files made in the working folder and removed
 * at the end.
 */
package dsp.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Hashtable;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import dsp.script.Template;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UtilitiesTest {
	@TempDir
	File dir;

	/**
	 * Creates missing parent folders, so names like "src/sub/c.txt" work.
	 */
	File file(String name, String content) throws Exception {
		File f = new File(dir, name);
		f.getParentFile().mkdirs();
		Util.saveFile(f, content);
		return f;
	}

	@Test
	void iniFilesLoadSaveAndPrintFromTheCommandLine() throws Exception {
		// The comment line is skipped, and the device value keeps its brackets and space.
		File f = file("settings.ini", "# comment\n[audio]\nrate=44100\n[midi]\ndevice=Loopback [In]\n");
		IniFile ini = new IniFile(f.getPath());
		ini.load();
		assertEquals("44100", ini.getData("audio", "rate"));
		assertEquals("Loopback [In]", ini.getData("midi", "device"));
		ini.addData("audio", "bits", "16");
		ini.save();
		IniFile again = new IniFile(f.getPath());
		again.load();
		assertEquals("16", again.getData("audio", "bits"));
		// Sections come back in file order, and the added key joins the existing audio section.
		assertEquals(List.of("audio", "midi"), java.util.Collections.list(again.sections()));

		// Runs IniFile's main in a child JVM with the class folder on the class path. Its stdout
		// must equal toString plus a newline.
		String classes = new File(IniFile.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		String java = new File(System.getProperty("java.home"), "bin/java").getPath();
		Process p = new ProcessBuilder(java, "-cp", classes, IniFile.class.getName(), f.getPath()).start();
		assertEquals(again.toString() + "\n", new String(p.getInputStream().readAllBytes()));

		IniFile missing = new IniFile(new File(dir, "missing.ini").getPath());
		assertThrows(FileNotFoundException.class, missing::load);
	}

	@Test
	void loggerWritesToItsFile() throws Exception {
		File log = new File(dir, "dsp.log");
		Logger.setLogFile(log);
		Logger.log("written to file");
		Logger.setSysLogger();
		// A logged line takes the form "[Info] message".
		assertTrue(Util.loadFile(log).contains("[Info] written to file"));
	}

	@Test
	void backupsShiftAndRestore() throws Exception {
		File f = file("lib.xml", "v1");
		// Backing up moves the file away, so it no longer exists.
		assertTrue(FileBackupManager.backup(f.getPath()));
		assertFalse(f.exists());
		Util.saveFile(f, "v2");
		FileBackupManager.backup(f.getPath());
		// The second backup shifts the first one (v1) to lib.xml.2, and restoring brings back the
		// newest, v2, over "broken".
		assertEquals("v1", Util.loadFile(new File(dir, "lib.xml.2")));
		Util.saveFile(f, "broken");
		assertTrue(FileBackupManager.restore(f.getPath()));
		assertEquals("v2", Util.loadFile(f));
		// no backup to restore: the file stays
		File lone = file("lone.xml", "only");
		assertFalse(FileBackupManager.restore(lone.getPath()));
		assertEquals("only", Util.loadFile(lone));
	}

	@Test
	void zipUpdaterReplacesEntriesOfTheSameName() throws Exception {
		File zip = new File(dir, "out/bundle.zip");
		zip.getParentFile().mkdirs();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			for (String name : new String[] { "a.txt", "b.txt" }) {
				out.putNextEntry(new ZipEntry(name));
				out.write(("old " + name).getBytes());
			}
		}
		File base = new File(dir, "src");
		// a.txt is replaced, sub/c.txt is added under its path relative to base, and b.txt is
		// kept. The entry order lists the added files before the untouched old ones.
		ZipUpdater.addFilesToZip(zip, base, List.of(file("src/a.txt", "new a"), file("src/sub/c.txt", "c")));
		try (ZipFile z = new ZipFile(zip)) {
			assertEquals(List.of("a.txt", "sub/c.txt", "b.txt"), z.stream().map(ZipEntry::getName).toList());
			assertEquals("new a", new String(z.getInputStream(z.getEntry("a.txt")).readAllBytes()));
			assertEquals("old b.txt", new String(z.getInputStream(z.getEntry("b.txt")).readAllBytes()));
		}
		// a jar named without a folder is made in the working folder
		File bare = new File("bare-" + dir.getName() + ".zip");
		ZipUpdater.addFilesToZip(bare, base, List.of(file("src/a.txt", "new a")));
		// The delete must succeed, which proves the zip was created in the working folder.
		assertTrue(bare.delete());
	}

	@Test
	void sourceFormatterIndentsByBraces() {
		// Each open brace adds two spaces of indent and each close brace removes them. Leading
		// spaces are dropped, lines end in CRLF and a final CRLF is added.
		assertEquals("class A {\r\n  int x;\r\n  void f() {\r\n    x = 1;\r\n  }\r\n}\r\n",
				SourceFormatter.format("class A {\nint x;\n   void f() {\nx = 1;\n}\n}", false));
	}

	@Test
	void progressPastAHundredIsComplete() {
		Progress progress = new Progress();
		// 60 + 60 = 120, which is past 100 and so counts as complete.
		progress.increment(60, "translating");
		progress.increment(60, "compiling");
		assertTrue(progress.isComplete());
	}

	@Test
	void templateTakesAnotherTemplatesParams() {
		Template inner = new Template("world");
		Hashtable<String, Object> params = new Hashtable<>();
		params.put("who", inner);
		// <%%who%%> is replaced by the nested template's text.
		Template outer = new Template("hello <%%who%%>");
		outer.addParams(params);
		assertEquals("hello world", outer.get());
	}

	@Test
	void userHomeOverrideAndTempCleanup() throws Exception {
		File home = new File(dir, "home");
		File override = new File("home-override.txt");
		File previousHome = dsp.System.getUserHome();
		File previousTemp = dsp.System.getTemp();
		try {
			// The override file in the working folder holds the home path. With the home cleared
			// and test mode on, getUserHome must return that path and make the folder.
			Util.saveFile(override, home.getPath());
			dsp.System.setUserHome(null);
			dsp.System.setTest(true);
			assertEquals(home, dsp.System.getUserHome());
			assertTrue(home.isDirectory());

			File temp = new File(dir, "temp");
			file("temp/generated/a.java", "class a {}");
			dsp.System.setTemp(temp);
			// Cleanup must remove the temp folder together with its nested files.
			dsp.System.cleanupTemp();
			assertFalse(temp.exists());
		} finally {
			// Restores the global settings so later tests see the previous home and temp.
			override.delete();
			dsp.System.setTest(false);
			dsp.System.setUserHome(previousHome);
			dsp.System.setTemp(previousTemp);
		}
	}
}
