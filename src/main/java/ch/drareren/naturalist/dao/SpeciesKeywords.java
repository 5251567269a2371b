/*
 * Holds one mb_species_keywords row that pairs a keyword id with a species id, for
 * SpeciesKeywordsDao; all three fields may be null.
 */
package ch.drareren.naturalist.dao;

/**
 * Entity mapped to table mb_species_keywords.
 */
public class SpeciesKeywords {

    private Long id;
    private Long id_keyword;
    private Long id_species;

    public SpeciesKeywords() {
    }

    /**
     * Parameter order matches the cursor columns offset+0 to offset+2 that SpeciesKeywordsDao
     * reads, so id_keyword and id_species must not be swapped here.
     */
    public SpeciesKeywords(Long id, Long id_keyword, Long id_species) {
        this.id = id;
        this.id_keyword = id_keyword;
        this.id_species = id_species;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getId_keyword() {
        return id_keyword;
    }

    public void setId_keyword(Long id_keyword) {
        this.id_keyword = id_keyword;
    }

    public Long getId_species() {
        return id_species;
    }

    public void setId_species(Long id_species) {
        this.id_species = id_species;
    }

}
