/*
 * Static factories for Jackson type tokens of HashMap<Long, String> and HashMap<String, Long>.
 * Each call creates a new anonymous subclass, which lets Jackson read the generic types at
 * runtime.
 */
package ch.drareren.naturalist.util;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.HashMap;

public class TypeReferenceUtils {
	public static TypeReference<HashMap<Long, String>> getHashMapLongStringTypeReference() {
		return new TypeReference<HashMap<Long, String>>() {};
	}

	public static TypeReference<HashMap<String, Long>> getHashMapStringLongTypeReference() {
		return new TypeReference<HashMap<String, Long>>() {};
	}

}
