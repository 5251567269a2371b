/*
 * Holds one mb_stats row, which consists only of a nullable id key.
 */
package ch.drareren.naturalist.dao;

/**
 * Entity mapped to table mb_stats.
 */
public class Stats {

    private Long id;

    public Stats() {
    }

    public Stats(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

}
