/*
 * Holds one row of the mb_site table as plain mutable fields, which SiteDao fills from a cursor
 * and reads back when binding statements. Every field is a nullable wrapper, so a NULL column
 * stays null instead of turning into zero.
 */
package ch.drareren.naturalist.dao;

/**
 * Entity mapped to table mb_site.
 */
public class Site {

    /**
     * Primary key; it stays null on a new Site until SiteDao.updateKeyAfterInsert copies in the
     * row id that SQLite assigned.
     */
    private Long id;
    private String id_universal;
    private Integer id_website;
    private String protocol_name;
    private String square_number;
    private String ref_place;
    private String local_site_code;
    /**
     * Kept as plain text; nothing in this class parses or checks it as JSON.
     */
    private String json_data;

    public Site() {
    }

    /**
     * The parameter order matches the cursor columns offset+0 through offset+7 that
     * SiteDao.readEntity passes in, so reordering parameters would silently swap column values.
     */
    public Site(Long id, String id_universal, Integer id_website, String protocol_name, String square_number, String ref_place, String local_site_code, String json_data) {
        this.id = id;
        this.id_universal = id_universal;
        this.id_website = id_website;
        this.protocol_name = protocol_name;
        this.square_number = square_number;
        this.ref_place = ref_place;
        this.local_site_code = local_site_code;
        this.json_data = json_data;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getId_universal() {
        return id_universal;
    }

    public void setId_universal(String id_universal) {
        this.id_universal = id_universal;
    }

    public Integer getId_website() {
        return id_website;
    }

    public void setId_website(Integer id_website) {
        this.id_website = id_website;
    }

    public String getProtocol_name() {
        return protocol_name;
    }

    public void setProtocol_name(String protocol_name) {
        this.protocol_name = protocol_name;
    }

    public String getSquare_number() {
        return square_number;
    }

    public void setSquare_number(String square_number) {
        this.square_number = square_number;
    }

    public String getRef_place() {
        return ref_place;
    }

    public void setRef_place(String ref_place) {
        this.ref_place = ref_place;
    }

    public String getLocal_site_code() {
        return local_site_code;
    }

    public void setLocal_site_code(String local_site_code) {
        this.local_site_code = local_site_code;
    }

    public String getJson_data() {
        return json_data;
    }

    public void setJson_data(String json_data) {
        this.json_data = json_data;
    }

}
