/*
 * Jackson type token for HashMap<String, Object> that also stores the CustomPreferenceManager
 * given at construction; the shown code only keeps that manager.
 */
package ch.drareren.naturalist.util;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.HashMap;

@SuppressWarnings("serial")
class StringObjectMapTypeReferenceTwo extends TypeReference<HashMap<String, Object>> {
	final CustomPreferenceManager preferenceManager;
	
	public StringObjectMapTypeReferenceTwo(CustomPreferenceManager preferenceManager) {
		this.preferenceManager = preferenceManager;
	}
}
