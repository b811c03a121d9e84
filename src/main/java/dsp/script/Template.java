/*
 * Fills text templates whose placeholders are written as <%%name%%>, either returning the result
 * as a string or printing it to a stream. Construction parses the text once: constant blocks are
 * cut out into params, and each repeat block is reduced to one placeholder whose body is stored
 * under the block's name. Callers then set values with putVariable or putRowVariable, which write
 * into that same params table, and render with get or writeTo. getTemplate(String) keeps raw file
 * text in a static cache and reuses it while the file's modification time is unchanged.
 */
package dsp.script;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Hashtable;

/* Template
 * 
 * <input name="location" value="<%%location%%>">
 * 
 * hash.put("location", "foo");
 * 
 * Template
 * 
 * <table name="customers">
 * <%%repeat-customers%%> <tr>
 *      <td> <%%firstname%%>     </td>
 *      <td> <%%lastname%%>      </td>
 *      <td> <%%city%%>          </td>
 *</tr><%%/repeat%%>
 *</table>
 * 
 * tmpl.putRowVariable("customers", "firstname", "Bob");
 * tmpl.putRowVariable("customers", "lastname", "Roberts");
 * tmpl.putRowVariable("customers", "city", "Fort Worth");
 * 
 * tmpl.putRowVariable("customers", "firstname", "Sue");
 * tmpl.putRowVariable("customers", "lastname", "Morgan");
 * tmpl.putRowVariable("customers", "city", "Waxahachie");
 * 
 * OUTPUT
 * 
 * <table name="customers">
 * <tr>
 * <td> Bob </td>       <td> Roberts </td>      <td> Fort Worth </td>
 * </tr>
 * <tr>
 * <td> Sue </td>       <td> Morgan </td>        <td> Waxahachie </td>
 * </tr>
 * </table>
 * 
 */
public class Template {


	/**
	 * Holds two entries per file: the raw text under the file name, and its last-modified time as
	 * a decimal string under "lastmod-" plus the file name.
	 */
	static Hashtable<String, String> cache = new Hashtable<String, String>();

	/**
	 * Text added at the end of each rendering pass; null adds nothing.
	 */
	String suffix = null;

	/**
	 * Drops every cached text and timestamp, so each file is read from disk on its next
	 * getTemplate call.
	 */
	public static void reloadAll() {
		cache = new Hashtable<String, String>();
	}

	public static Template getTemplate(String filename) throws FileNotFoundException {
		File f = new File(filename);
		if (cache.containsKey(filename)) {
			String lastModCache = cache.get("lastmod-" + filename);

			// another thread may have put the content but not yet its timestamp
			if (lastModCache != null && f.lastModified() == Long.parseLong(lastModCache)) {
				// Each hit builds a fresh Template from the cached text, so callers never share
				// params; only the file read is saved.
				return new Template(cache.get(filename));
			}
		}

		String templ = null;
		try {
			templ = readFile(filename);
		} catch (Exception e) {
			// Any read failure, not only a missing file, surfaces as FileNotFoundException.
			throw new FileNotFoundException("No such file - " + filename);
		}
		Template tmp = new Template(templ);
		cache.put(filename, templ);
		cache.put("lastmod-" + filename, "" + f.lastModified());
		return tmp;
	}

	static String readFile(String file) throws Exception {
		File f = new File(file);
		// The buffer is sized from the length at this moment; readFully must fill it exactly and
		// throws if the stream ends first.
		byte[] tmp = new byte[(int) f.length()];
		DataInputStream dis = null;
		try {
			dis = new DataInputStream(new FileInputStream(f));
			dis.readFully(tmp);
		} catch (Exception ex) {
			throw ex;
		} finally {
			if (dis != null)
				try {
					dis.close();
				} catch (Exception ex) {
				}
		}
		// Decodes with the platform default charset.
		return new String(tmp);
	}

	/**
	 * Returns the parsed text, with constant blocks removed and repeat blocks reduced to their
	 * opening placeholder, not a rendered result.
	 */
	public String getTemplate() {
		return sbuf;
	}

	/**
	 * Shared by variables, constants, repeat bodies and row values; row values use keys like
	 * repeat-customers0.firstname, and a row counts as present when repeat-customers0 exists.
	 */
	public Hashtable<String, Object> params = new Hashtable<String, Object>();

	String sbuf = null;

	/**
	 * Every parsing and rendering scan looks for these markers, so changing them changes the
	 * syntax of all templates.
	 */
	String delimstart = "<%%";
	String delimend = "%%>";

	public Template(String dir, String filename) throws IOException, Exception {
		TemplateCreate(readFile(dir + "/" + filename));
	}

	public Template(String s) {
		TemplateCreate(s);
	}

	/**
	 * Reads the stream to its end and closes it; bytes are decoded with the platform default
	 * charset.
	 */
	public Template(InputStream s) throws IOException {
		DataInputStream dis = new DataInputStream(s);
		byte[] data = dis.readAllBytes();
		dis.close();
		TemplateCreate(new String(data));
	}

	/**
	 * Copies every entry into params, overwriting keys already set.
	 */
	public void addParams(Hashtable<String, Object> h) {
		Enumeration<String> e = h.keys();
		while (e.hasMoreElements()) {
			String key = e.nextElement();
			params.put(key, h.get(key));
		}
	}

	void TemplateCreate(String s) {
		StringBuffer ssbuf = new StringBuffer();
		int index = 0;
		// Parsing starts from an empty params table, so anything added before is discarded.
		params.clear();

		index = 0;
		while (index >= 0) {
			int lastindex = index;
			index = s.indexOf(delimstart + "constant-", lastindex);

			if (index != -1) {
				int nextindex = s.indexOf(delimend, index + 1);
				String varname = s.substring(index + delimstart.length(), nextindex);

				ssbuf.append(s.substring(lastindex, index));
				// The closing tag repeats the full constant-NAME, so each constant pairs with its
				// own end tag.
				int endindex = s.indexOf(delimstart + "/" + varname + delimend, index);

				if (endindex != -1) {
					params.put(varname.substring("constant-".length()),
							s.substring(nextindex + delimend.length(), endindex));
					// Steps past the closing tag: for constant-title (14 characters),
					// <%%/constant-title%%> is 3 + 1 + 14 + 3 = 21 characters.
					index = endindex + varname.length() + 1 + delimstart.length() + delimend.length();
				} else {
					index = endindex;
				}
			} else {
				ssbuf.append(s.substring(lastindex));
			}
		}
		// Second pass runs on the text without constants: each <%%repeat-NAME%%>body<%%/repeat%%>
		// keeps only its opening placeholder, and body is stored under repeat-NAME.
		s = ssbuf.toString();
		ssbuf = new StringBuffer();
		index = 0;
		while (index >= 0) {
			int lastindex = index;
			index = s.indexOf(delimstart + "repeat-", lastindex);

			if (index != -1) {
				int nextindex = s.indexOf(delimend, index + 1);
				String rowname = s.substring(index + delimstart.length(), nextindex);

				ssbuf.append(s.substring(lastindex, index));
				ssbuf.append(delimstart + rowname + delimend);
				// The end tag carries no name, so the first <%%/repeat%%> after the opening closes
				// the block; a repeat inside another would end at the inner end tag.
				int endindex = s.indexOf(delimstart + "/repeat" + delimend, index);

				if (endindex != -1) {
					params.put(rowname, s.substring(nextindex + delimend.length(), endindex));
					// 7 is the length of /repeat, so this steps past the 13-character
					// <%%/repeat%%>.
					index = endindex + 7 + delimstart.length() + delimend.length();
				} else {
					index = endindex;
				}
			} else {
				ssbuf.append(s.substring(lastindex));
			}
		}
		sbuf = ssbuf.toString();
	}

	/**
	 * Looks up each placeholder as prefix plus its name; rows recurse with a prefix such as
	 * repeat-customers0. so that firstname resolves to that row's key.
	 */
	String ReplaceParamsInString(String sbuf, String prefix) {

		int index = 0;
		String param = null;
		StringBuffer ssbuf = new StringBuffer();
		String value, rowvalue;

		while (index >= 0) {
			int lastindex = index;
			index = sbuf.indexOf(delimstart, index);
			if (index != -1) {
				ssbuf.append(sbuf.substring(lastindex, index));
				int nextindex = sbuf.indexOf(delimend, index + 1);
				if (nextindex != -1) {

					param = sbuf.substring(index + delimstart.length(), nextindex);

					Object ovalue = params.get(prefix + param);

					value = null;
					// A nested Template renders with its own params.
					if (ovalue instanceof Template) {
						value = ((Template) ovalue).get();
					} else {
						value = (String) ovalue;
					}

					// The stored body is rendered once per row marker repeat-NAME0, repeat-NAME1
					// and so on, stopping at the first missing number; with no rows nothing is
					// emitted.
					if (param.startsWith("repeat-")) {
						rowvalue = null;
						int count = 0;
						while (params.containsKey(param + count)) {
							rowvalue = ReplaceParamsInString(value, param + count + ".");
							ssbuf.append(rowvalue);
							count++;
						}
					} else {
						// A placeholder with no value renders as empty text.
						if (value != null)
							ssbuf.append(value);
					}
					index = nextindex + delimend.length();
				} else {
					// unterminated placeholder: keep the rest as plain text
					ssbuf.append(sbuf.substring(index));
					index = -1;
				}
			} else {
				ssbuf.append(sbuf.substring(lastindex));
			}
		}

		if (suffix != null)
			ssbuf.append(suffix);

		return ssbuf.toString();
	}

	/**
	 * Streams the same output as ReplaceParamsInString; values that are neither a String nor a
	 * Template print nothing.
	 */
	private void writeTo(PrintStream out, String sbuf, String prefix) throws Exception {
		int index = 0;
		String param = null;

		while (index >= 0) {
			int lastindex = index;
			index = sbuf.indexOf(delimstart, index);
			if (index != -1) {

				out.print(sbuf.substring(lastindex, index));

				int nextindex = sbuf.indexOf(delimend, index + 1);
				if (nextindex != -1) {

					param = sbuf.substring(index + delimstart.length(), nextindex);

					Object ovalue = params.get(prefix + param);

					if (ovalue instanceof String) {
						String value = (String) ovalue;
						if (param.startsWith("repeat-")) {
							int count = 0;
							while (params.containsKey(param + count)) {
								writeTo(out, value, param + count + ".");
								count++;
							}
						} else {
							if (value != null)
								out.print(value);
						}

					} else if (ovalue instanceof Template) {
						Template nested = (Template) ovalue;
						if (param.startsWith("repeat-")) {
							int count = 0;
							while (params.containsKey(param + count)) {
								// A Template row body is rendered to text, then its placeholders
								// are resolved against this template's row keys, not the nested
								// template's params.
								writeTo(out, nested.get(), param + count + ".");
								count++;
							}
						} else {
							if (nested != null)
								nested.writeTo(out);
						}
					}

					index = nextindex + delimend.length();
				} else {
					// unterminated placeholder: keep the rest as plain text
					out.print(sbuf.substring(index));
					index = -1;
				}
			}

			else {
				out.print(sbuf.substring(lastindex));
			}
		}

		if (suffix != null)
			out.print(suffix);
	}

	// ----------------------------------------------------------------------
	// PUBLIC METHODS
	// ----------------------------------------------------------------------

	public void putVariable(String variable, String value) {
		params.put(variable, value);
	}

	public void putVariable(String variable, Template t) {
		params.put(variable, t);
	}

	/**
	 * Uses the first row lacking this variable: in the class comment the second firstname call
	 * finds repeat-customers0.firstname taken, so Sue lands in row 1.
	 */
	public void putRowVariable(String rowname, String variable, String value) {
		// Hashtable rejects null values, so null is stored as an empty string.
		if (value == null)
			value = "";

		int rowNo = 0;

		while (params.containsKey("repeat-" + rowname + rowNo + "." + variable)) {
			rowNo++;
		}

		String paramkey = "repeat-" + rowname + rowNo + "." + variable;

		params.put(paramkey, value);
		// This empty marker is what the renderers count to find the row.
		params.put("repeat-" + rowname + rowNo, "");
	}

	public void putRowVariable(String rowname, String variable, Template value) {
		int rowNo = 0;

		while (params.containsKey("repeat-" + rowname + rowNo + "." + variable)) {
			rowNo++;
		}

		String paramkey = "repeat-" + rowname + rowNo + "." + variable;

		params.put(paramkey, value);
		params.put("repeat-" + rowname + rowNo, "");
	}

	/**
	 * Also returns any other String stored under that name, since constants share params with
	 * variables.
	 */
	public String getConstant(String var) {
		return (String) params.get(var);
	}

	public String get() {
		return ReplaceParamsInString(sbuf, "");
	}

	public void writeTo(PrintStream output) throws Exception {
		writeTo(output, sbuf, "");
	}

	/**
	 * Replaces any earlier suffix; null turns it off.
	 */
	public void addSuffix(String suffix) {
		this.suffix = suffix;
	}

}
