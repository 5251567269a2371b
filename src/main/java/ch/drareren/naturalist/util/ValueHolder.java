/*
 * Wraps a Payload, first passed through Checks.checkNotNull, as a plain Object value; timestamp
 * stays 0 until set.
 */
package ch.drareren.naturalist.util;

import content.Payload;
import preconditions.Checks;

public
final class ValueHolder {

    public long timestamp;
    public Object value;

    public ValueHolder(Payload payload) {
        Checks.checkNotNull(payload);
        value = payload;
    }
}
