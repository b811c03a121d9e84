package dsp.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

/**
 * Used for creating jar files (which are zip files).
 */
public class ZipUpdater {

	/**
	 * Add the given list of files to a Jar (or Zip) file.
	 * @param jarFile the Jar file to add files to; if it doesn't exist it will be created
	 * @param relativeTo the folder to compute the files relative to; the names of each file
	 * in <code>files</code> is determined by taking its absolute path and relativizing it to this folder
	 * @param files the files to add
	 * @throws Exception if any kind of exceptional situation occurs
	 */
	public static void addFilesToZip(File jarFile, File relativeTo, List<File> files) throws Exception {
		String jarName = jarFile.toString();
		// Output goes to a sibling ".tmp" file first because the original jar is still being read
		// from while the new one is written.
		File tempJarFile = new File(jarFile.toString()+".tmp");
		tempJarFile.getAbsoluteFile().getParentFile().mkdirs();
		JarFile jar = null;
		if(jarFile.exists()){
			jar = new JarFile(jarFile);
			System.out.println(jarName + " opened.");
		}
		HashSet<String> addedFiles = new HashSet<String>();

		JarOutputStream tempJar = new JarOutputStream(new FileOutputStream(tempJarFile));
		byte[] buffer = new byte[1024];
		int bytesRead;
		try {
			for(File fileToCopy: files){
				if(fileToCopy.isDirectory())
					continue;
				InputStream in = new FileInputStream(fileToCopy);
				try {
					String fileToCopyAbsolute = fileToCopy.getAbsolutePath();
					String relativeToString = relativeTo.getAbsolutePath();
					// Assumes each file lies under relativeTo; the name is the path with the
					// folder prefix cut off, e.g. /a/b + /a/b/x/y.txt gives /x/y.txt.
					String fileName = fileToCopyAbsolute.substring(relativeToString.length());
					// Stuff for Windows/Unix compatability...
					fileName = fileName.replace(File.separatorChar, '/');
					if(fileName.startsWith("/"))
						fileName = fileName.substring(1);
					JarEntry entry = new JarEntry(fileName);
					// Record the normalized name so the copy loop below can match it exactly
					// against old entry names.
					addedFiles.add(fileName);
					tempJar.putNextEntry(entry);
					while ((bytesRead = in.read(buffer)) != -1) {
						tempJar.write(buffer, 0, bytesRead);
					}
				} finally {
					in.close();
				}
			}
			// Entries already in the old jar are copied after the new files, and any name just
			// written is skipped, so a given file replaces its old entry instead of producing a
			// duplicate entry.
			if(jar != null){
				Enumeration<JarEntry> entries = jar.entries();
				while (entries.hasMoreElements()) {
					JarEntry entry = entries.nextElement(); 
					if (addedFiles.contains(entry.getName()))
						continue;
					InputStream entryStream = jar.getInputStream(entry);
					tempJar.putNextEntry(entry);
					while ((bytesRead = entryStream.read(buffer)) != -1) {
						tempJar.write(buffer, 0, bytesRead);
					}
				}
			}
			// a failure to finish the new jar is thrown, before the old one is replaced
			tempJar.close();
		} finally {
			if (tempJar != null) {
				try {tempJar.close();} catch (Exception e) {}
			}
			if (jar != null) {
				try {jar.close();} catch (Exception e) {}
			}
		}

		System.out.println(jarName + " closed.");
		// Once both streams are closed the temporary file replaces the old jar; a failed move
		// throws and leaves the old jar as it was.
		Files.move(tempJarFile.toPath(), jarFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}
}
