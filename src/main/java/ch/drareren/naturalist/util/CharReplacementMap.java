/*
 * Fills the map by position: the character at index i of ACCENTED maps to the character at index i
 * of PLAIN. Both strings must therefore stay the same length and in step.
 */
package ch.drareren.naturalist.util;

import java.util.HashMap;

/**
 * Accented lower-case letters mapped to their plain ASCII letter, for StringNormalizer's
 * one-char-for-one-char pass.
 */
public final class CharReplacementMap extends HashMap<Character, Character> {
	private static final String ACCENTED = "\u00e0\u00e1\u00e2\u00e3\u00e4\u00e5\u0101\u0103\u0105\u00e7\u0107\u010d\u010f\u00e8\u00e9"
			+ "\u00ea\u00eb\u0113\u0117\u0119\u011b\u011f\u00ec\u00ed\u00ee\u00ef\u012b\u0131\u0142\u00f1"
			+ "\u0144\u0148\u00f2\u00f3\u00f4\u00f5\u00f6\u00f8\u014d\u0151\u0159\u015b\u0161\u015f\u0165"
			+ "\u00f9\u00fa\u00fb\u00fc\u016b\u016f\u0171\u00fd\u00ff\u017a\u017c\u017e";
	private static final String PLAIN = "aaaaaaaaacccdeeeeeeeegiiiiiilnnnoooooooorssstuuuuuuuyyzzz";

	public CharReplacementMap(int initialCapacity) {
		// initialCapacity only sizes the table; the entries are always the same.
		super(initialCapacity);
		for (int i = 0; i < ACCENTED.length(); i++) {
			put(ACCENTED.charAt(i), PLAIN.charAt(i));
		}
	}
}
