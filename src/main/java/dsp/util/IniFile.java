/*
 * Reads and writes INI-style text made of [section] headers, key=value lines and # comments. Each
 * section is a Properties stored by name in sections. The order Vector lists section names in the
 * order they were first added, so sections(), save and toString emit them in that order, while
 * keys inside a section come out in Properties hash order. load replaces both structures, the add
 * and delete methods edit them, and save or toString write them back.
 */
package dsp.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

@SuppressWarnings("unchecked")
public class IniFile {
	/**
	 * Loads the file named by the first argument and prints it; any failure, including a missing
	 * argument, is printed as one error line.
	 */
	public static void main(String[] args) {
		try {
			IniFile inf = new IniFile(args[0]);
			inf.load();
			System.out.println(inf.toString());
		}
		catch (Exception e) {
			System.out.println("Error: (" + e.getClass().getName() + ") " + e.getMessage());
		}
	}

	String fileName = null;
	Properties sections = new Properties();
	/**
	 * Must stay in step with sections: the methods that add or remove a section name update both.
	 */
	Vector order = new Vector();


	public IniFile() {
	}


	public IniFile(String filename) {
		setFileName(filename);
	}


	public void setFileName(String fn) {
		fileName = fn;
	}


	public String getFileName() {
		return fileName;
	}


	public void addSection(String section) {
		if (!sections.containsKey(section)) {
			Properties p = new Properties();
			sections.put(section, p);
			order.addElement(section);
		}
	}


	/**
	 * Replaces any existing Properties for the section but keeps the section's original position
	 * in order.
	 */
	public void addSection(String section, Properties p) {
		sections.put(section, p);
		if (!order.contains(section)) {
			order.addElement(section);
		}
	}


	public int size() {
		return sections.size();
	}


	/**
	 * The first key for an unknown section creates that section at the end of order; a repeated
	 * key overwrites the earlier value.
	 */
	public void addData(String section, String key, String value) {
		if (!sections.containsKey(section)) {
			Properties p = new Properties();
			p.put(key, value);
			sections.put(section, p);
			order.addElement(section);
		}
		else {
			Properties p = (Properties) sections.get(section);
			p.put(key, value);
			sections.put(section, p);
		}
	}


	/**
	 * For an unknown section p is null, so this throws NullPointerException, whereas getData
	 * returns null.
	 */
	public Enumeration getSectionKeys(String section) {
		Properties p = (Properties) sections.get(section);
		return p.keys();
	}


	public Properties getSection(String section) {
		return (Properties) sections.get(section);
	}


	public String getData(String section, String key) {
		Properties p = (Properties) sections.get(section);
		if (p == null)
			return null;
		return (String) p.get(key);
	}


	public void load() throws FileNotFoundException, IOException, Exception {
		// Check the file
		File f = new File(fileName);
		if (!f.exists())
			throw new FileNotFoundException(fileName);

		FileInputStream fis = null;
		try {
			fis = new FileInputStream(fileName);
			load(fis);
			fis.close();
		}
		catch (Exception e) {
			try {
				fis.close();
			} catch (Exception e1) {
			}
			throw e;
		}
	}


	public void load(InputStream in) throws IOException, Exception {
		BufferedReader r = new BufferedReader(new InputStreamReader(in));

		// loop over lines...
		order = new Vector();
		// Both structures are reset before parsing, so an exception part-way through leaves only
		// the sections read so far.
		sections = new Properties();
		// Counts every physical line, blank and comment lines included, so error messages point at
		// the real line.
		int lineno = 1;
		String line = r.readLine();
		String section = null;
		while (line != null) {
			line = line.trim();
			if (line.startsWith("#")) {
				// comment
			}
			else if (line.startsWith("[")) {
				int i = line.indexOf("]");
				if (i < 1)
					throw new Exception("Invalid file format: Missing ']' on line " + Integer.toString(lineno) + ".");
				// Text after the first ']' is ignored; "[]" gives an empty section name, while a
				// line with no ']' throws.
				section = line.substring(1, i);
			}
			else if (line.length() >= 2) {
				if (section == null)
					throw new Exception("Invalid file format: Data with no section on line " + Integer.toString(lineno) + ".");
				int i = line.indexOf("=");
				if (i < 1)
					throw new Exception("Invalid file format: Missing '=' separating key and value on line " + Integer.toString(lineno) + ".");
				// Only the whole line is trimmed, so "a = b" gives key "a " and value " b", and
				// "key=" gives an empty value; "=x" throws because '=' must not be the first
				// character.
				String key = line.substring(0, i);
				String val = null;
				try {
					val = line.substring(i + 1);
				}
				catch (Exception e) {
					throw new Exception("Invalid file format: Missing value on line " + Integer.toString(lineno) + ".");
				}
				if (val == null)
					throw new Exception("Invalid file format: Missing value on line " + Integer.toString(lineno) + ".");
				// A repeated section header adds to the existing section instead of starting a new
				// one.
				addData(section, key, val);
			}
			// next...
			line = r.readLine();
			lineno++;
		}
	}


	public Enumeration sections() {
		return order.elements();
	}


	public void deleteData(String section, String key) {
		Properties p = (Properties) sections.get(section);
		if (p.containsKey(key)) {
			p.remove(key);
		}
		sections.put(section, p);
	}


	public void deleteSection(String section) {
		if (sections.containsKey(section))
			sections.remove(section);
		int ind = order.indexOf(section);
		if (ind != -1) {
			order.removeElementAt(ind);
		}
	}


	public void save() throws FileNotFoundException, IOException, Exception {
		PrintStream bos = null;
		try {
			// FileOutputStream truncates any existing file, and each path below closes the stream
			// before returning or rethrowing.
			bos = new PrintStream(new FileOutputStream(fileName));
			save(bos);
		}
		catch (FileNotFoundException fnfe) {
			if (bos != null) {
				try {
					bos.close();
				} catch (Exception e) {
				}
			}
			throw fnfe;
		}
		catch (IOException ioe) {
			if (bos != null) {
				try {
					bos.close();
				} catch (Exception e) {
				}
			}
			throw ioe;
		}
		catch (Exception e) {
			if (bos != null) {
				try {
					bos.close();
				} catch (Exception e1) {
				}
			}
			throw e;
		}
		// success!
		try {
			bos.close();
		}
		catch (Exception e) {
		}
	}


	/**
	 * The PrintStream is flushed, to check for write errors, but not closed, so the caller is
	 * responsible for the underlying stream.
	 */
	public void save(OutputStream out) throws IOException, Exception {
		PrintStream bos = new PrintStream(out);
		// Writes the sections in order, each as a header, its key=value lines and a blank line,
		// which is the layout load parses back.
		Enumeration e = sections();
		while (e.hasMoreElements()) {
			String section = (String) e.nextElement();
			bos.println("[" + section + "]");
			Enumeration ee = getSectionKeys(section);
			while (ee.hasMoreElements()) {
				String key = (String) ee.nextElement();
				bos.println(key + "=" + getData(section, key));
			}
			bos.println();
		}
		if (bos.checkError())
			throw new IOException("Writing the INI file failed");
	}


	@Override
	public String toString() {
		// Builds the same text as save, with "\n" line ends; main uses it to print a loaded file.
		StringBuffer b = new StringBuffer();
		Enumeration e = sections();
		while (e.hasMoreElements()) {
			String section = (String) e.nextElement();
			b.append("[" + section + "]\n");
			Enumeration ee = getSectionKeys(section);
			while (ee.hasMoreElements()) {
				String key = (String) ee.nextElement();
				b.append(key + "=" + getData(section, key) + "\n");
			}
			b.append("\n");
		}
		return b.toString();
	}
}
