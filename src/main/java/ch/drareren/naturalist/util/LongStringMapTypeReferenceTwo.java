/*
 * Jackson type token capturing HashMap<Long, String>, so deserialization keeps the generic key and
 * value types.
 */
package ch.drareren.naturalist.util;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.HashMap;

@SuppressWarnings("serial")
class LongStringMapTypeReferenceTwo extends TypeReference<HashMap<Long, String>> {
}
