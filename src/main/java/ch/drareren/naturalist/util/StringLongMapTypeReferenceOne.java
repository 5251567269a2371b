/*
 * Jackson type token capturing HashMap<String, Long>, so deserialization keeps the generic key and
 * value types.
 */
package ch.drareren.naturalist.util;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.HashMap;

@SuppressWarnings("serial")
class StringLongMapTypeReferenceOne extends TypeReference<HashMap<String, Long>> {
}
