/*
 * Holds one mb_taxo_group row, its id and name, for TaxoGroupDao, plus a sequence value kept only
 * in memory between the KEEP markers, which are preserved when the rest of the class is
 * regenerated.
 */
package ch.drareren.naturalist.dao;

/**
 * Entity mapped to table mb_taxo_group.
 */
public class TaxoGroup {

    private Long id;
    private String name;

    // KEEP FIELDS - put your custom fields here
    /** Position in the group list, from the user's order preference; not stored. */
    private int sequence;
    // KEEP FIELDS END

    public TaxoGroup() {
    }

    /**
     * Leaves sequence at 0; TaxoGroupDao builds loaded groups through this constructor, so they
     * carry sequence 0 until setSequence is called.
     */
    public TaxoGroup(Long id, String name) {
        this.id = id;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    // KEEP METHODS - put your custom methods here
    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }
    // KEEP METHODS END

}
