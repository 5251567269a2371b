/*
 * Pairs a species group id with its display name, and toString returns the name so list adapters
 * show it.
 */
package app.lists;

/**
 * One species group in the order list: its id and the name shown.
 */
public final class TaxoGroupEntry {
    public final Long id;
    public final String name;

    public TaxoGroupEntry(Long id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
