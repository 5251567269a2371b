/*
 * Plain entity holding one row of the mb_config table: a Long key, a code, a JSON payload kept as
 * text, and a nullable deletion flag. MbConfigDao fills it through the four-argument constructor
 * or the setters, and reads it back through the getters.
 */
package ch.drareren.naturalist.dao;

/**
 * Entity mapped to table mb_config.
 */
public class MbConfig {

    /**
     * A null id means the row has not been inserted yet. MbConfigDao.updateKeyAfterInsert fills it
     * with the new row id.
     */
    private Long id;
    private String code;
    private String json_value;
    private Boolean is_deleted;

    public MbConfig() {
    }

    public MbConfig(Long id, String code, String json_value, Boolean is_deleted) {
        this.id = id;
        this.code = code;
        this.json_value = json_value;
        this.is_deleted = is_deleted;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getJson_value() {
        return json_value;
    }

    public void setJson_value(String json_value) {
        this.json_value = json_value;
    }

    public Boolean getIs_deleted() {
        return is_deleted;
    }

    public void setIs_deleted(Boolean is_deleted) {
        this.is_deleted = is_deleted;
    }

}
