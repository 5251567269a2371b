/*
 * Fixed lookup from numeric language id, 1 to 25, to a short code and an English language name.
 * The LinkedHashMap keeps id order when iterating. The unmodifiable wrapper makes put or remove
 * throw UnsupportedOperationException, though the String arrays inside can still be changed.
 */
package ch.drareren.naturalist.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class LanguageCodes {

	// Language id -> { language code, language name }
	public static final Map<Integer, String[]> languageCodes;
	static {
		Map<Integer, String[]> map = new LinkedHashMap<Integer, String[]>();
		// Index 0 of each array is the code and index 1 the name. Codes are not all two letters:
		// id 20 maps to "eus".
		map.put(1, new String[] { "lt", "latin" });
		map.put(2, new String[] { "en", "english" });
		map.put(3, new String[] { "fr", "french" });
		map.put(4, new String[] { "de", "german" });
		map.put(5, new String[] { "it", "italian" });
		map.put(6, new String[] { "es", "spanish" });
		map.put(7, new String[] { "ca", "catalan" });
		map.put(8, new String[] { "nl", "dutch" });
		map.put(9, new String[] { "cz", "czech" });
		map.put(10, new String[] { "dk", "danish" });
		map.put(11, new String[] { "ee", "estonian" });
		map.put(12, new String[] { "fi", "finnish" });
		map.put(13, new String[] { "li", "lithuanian" });
		map.put(14, new String[] { "no", "norwegian" });
		map.put(15, new String[] { "pl", "polish" });
		map.put(16, new String[] { "pt", "portuguese" });
		map.put(17, new String[] { "ru", "russian" });
		map.put(18, new String[] { "sk", "slovak" });
		map.put(19, new String[] { "se", "swedish" });
		map.put(20, new String[] { "eus", "basque" });
		map.put(21, new String[] { "fo", "faeroe" });
		map.put(22, new String[] { "is", "icelandic" });
		map.put(23, new String[] { "hr", "croatian" });
		map.put(24, new String[] { "rs", "serbian" });
		map.put(25, new String[] { "lv", "latvian" });
		languageCodes = Collections.unmodifiableMap(map);
	}

	/**
	 * A fixed-size one-element list: Arrays.asList rejects add and remove but allows set.
	 */
	public static final List<String> googleMapNames = Arrays.asList("google_map");
}
