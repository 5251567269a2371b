/*
 * Holds one mb_taxo_website row that links a taxo group id to a website id with a deletion flag,
 * read and written by TaxoWebsiteDao.
 */
package ch.drareren.naturalist.dao;

/**
 * Entity mapped to table mb_taxo_website.
 */
public class TaxoWebsite {

    private Long id;
    private Long id_taxo_group;
    private Long id_website;
    /**
     * Has three states: true, false, or null when the column is NULL; TaxoWebsiteDao stores true
     * as 1 and false as 0.
     */
    private Boolean is_deleted;

    public TaxoWebsite() {
    }

    /**
     * Parameter order matches the cursor columns offset+0 to offset+3 that TaxoWebsiteDao passes
     * in.
     */
    public TaxoWebsite(Long id, Long id_taxo_group, Long id_website, Boolean is_deleted) {
        this.id = id;
        this.id_taxo_group = id_taxo_group;
        this.id_website = id_website;
        this.is_deleted = is_deleted;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getId_taxo_group() {
        return id_taxo_group;
    }

    public void setId_taxo_group(Long id_taxo_group) {
        this.id_taxo_group = id_taxo_group;
    }

    public Long getId_website() {
        return id_website;
    }

    public void setId_website(Long id_website) {
        this.id_website = id_website;
    }

    public Boolean getIs_deleted() {
        return is_deleted;
    }

    public void setIs_deleted(Boolean is_deleted) {
        this.is_deleted = is_deleted;
    }

}
