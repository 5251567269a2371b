package ch.drareren.naturalist.ui.addobservation;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.HashMap;

/**
 * Carries the HashMap<Long, String> type so Jackson can read into it.
 */
class ProtocolSiteActivity$5$1 extends TypeReference<HashMap<Long, String>> {
    final ProtocolSiteNextListener this$1;

    public ProtocolSiteActivity$5$1(ProtocolSiteNextListener listener) {
        this.this$1 = listener;
    }
}
