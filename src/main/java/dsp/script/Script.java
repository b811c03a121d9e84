/*
 * Holds a named piece of script source text together with translations keyed by language. It also
 * offers static helpers that turn a string into Base64 of its UTF-8 bytes and back.
 */
package dsp.script;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;

public class Script {
	String name;
	String raw;
	HashMap<String, String> translations = new HashMap<String,String>();
	public Script(String name, String script) {
		this.name = name;
		this.raw = script;
	} 
	public void addTranslation(String language, String translation) {
		translations.put(language,translation);
	}	
	public boolean hasTranslation(String language) {
		return translations.containsKey(language);
	}
	public String getTranslation(String language) {
		return translations.get(language);
	}
	public String getRaw() {
		return raw;
	}
	/**
	 * decode(encode(s)) returns s for any string; decode throws IllegalArgumentException on text
	 * that is not valid Base64.
	 */
	public static String encode(String raw) {
		return Base64.getEncoder().encodeToString(raw.getBytes(StandardCharsets.UTF_8));
	}
	public static String decode(String encoded) {
		return new String(Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8);
	}
	public String getName() {
		return name;
	}
}
