/*
 * Pairs a CheckedChangeListener with a long timestamp, both fixed at construction.
 */
package analytics;

public final class TimedValue {

    public final CheckedChangeListener value;

    public final long timestamp;

    public TimedValue(long j, CheckedChangeListener checkedChangeListener) {
        this.timestamp = j;
        this.value = checkedChangeListener;
    }
}
