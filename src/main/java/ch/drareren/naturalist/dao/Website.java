/*
 * Holds one row of mb_website: a nullable id key plus URL and country strings, which WebsiteDao
 * fills from a cursor and reads back when it binds statements.
 */
package ch.drareren.naturalist.dao;

/**
 * Entity mapped to table mb_website.
 */
public class Website {

    /**
     * Stays null until the entity is inserted; WebsiteDao then stores the new row id here.
     */
    private Long id;
    private String website_url;
    private String country;

    public Website() {
    }

    public Website(Long id, String website_url, String country) {
        this.id = id;
        this.website_url = website_url;
        this.country = country;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getWebsite_url() {
        return website_url;
    }

    public void setWebsite_url(String website_url) {
        this.website_url = website_url;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

}
