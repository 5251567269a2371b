/*
 * Plain entity for one protocol row: id, website id, protocol name and JSON text, all nullable
 * object types. FieldProtocolDao builds it through the full constructor when reading and reads it
 * through the getters when binding. The no-argument constructor leaves every field null.
 */
package ch.drareren.naturalist.dao;

/**
 * Entity mapped to table mb_field_protocol.
 */
public class FieldProtocol {

    /**
     * Null until assigned; FieldProtocolDao sets it from the row id after an insert.
     */
    private Long id;
    private Integer id_website;
    private String protocol_name;
    private String json_data;

    public FieldProtocol() {
    }

    public FieldProtocol(Long id, Integer id_website, String protocol_name, String json_data) {
        this.id = id;
        this.id_website = id_website;
        this.protocol_name = protocol_name;
        this.json_data = json_data;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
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

    public String getJson_data() {
        return json_data;
    }

    public void setJson_data(String json_data) {
        this.json_data = json_data;
    }

}
