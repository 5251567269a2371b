/*
 * Jackson reads HashMap<Long, String> from this class's generic superclass, so an instance lets
 * JSON be read with Long keys and String values.
 */
package ch.drareren.naturalist.ui.addobservation;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.HashMap;

/**
 * Carries the HashMap<Long, String> type so Jackson can read into it.
 */
class SimultaneousFormsType extends TypeReference<HashMap<Long, String>> {
    final ProtocolSiteNextListener listener;

    public SimultaneousFormsType(ProtocolSiteNextListener listener) {
        this.listener = listener;
    }
}
