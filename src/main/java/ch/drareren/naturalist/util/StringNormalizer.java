/*
 * Lowercases and trims text and swaps mapped characters via charReplacements. Pipes optionally
 * become spaces, runs of spaces collapse to one, and æ and ß are expanded. Null input returns
 * null.
 */
package ch.drareren.naturalist.util;

public abstract class StringNormalizer {
	public static final CharReplacementMap charReplacements = new CharReplacementMap(0);

	public static String normalize(String s, boolean replacePipe) {
		if (s == null)
			return null;

		s = s.toLowerCase().trim();
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			Character input = chars[i];
			Character replacement = (Character) charReplacements.get(input);
			if (replacement != null) {
				chars[i] = replacement;
			}
		}
		s = new String(chars);
		if(replacePipe){
			s = s.replace("|", " ");
		}
		s = s.trim().replaceAll(" +", " ").replace("\u00e6", "ae").replace("\u00df", "ss");
		return s;
	}

}
