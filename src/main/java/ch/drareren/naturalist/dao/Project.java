/*
 * Holds one row of mb_project: a nullable row key and thirteen optional fields, among them
 * identifiers, an insert mode, a start and end value, a JSON string, a name and description, and
 * several integer settings. ProjectDao binds and reads these in the declared order, and every
 * field is a wrapper type, so null maps to SQL NULL. Nothing here checks or converts values; the
 * object only carries them between the table and the rest of the program.
 */
package ch.drareren.naturalist.dao;

/**
 * Entity mapped to table mb_project.
 */
public class Project {

    /**
     * Null until inserted; ProjectDao then sets it to the rowid SQLite assigned.
     */
    private Long id;
    /**
     * Text column ID_UNIVERSAL, separate from the numeric row key id.
     */
    private String id_universal;
    private Integer id_website;
    /**
     * Stored in the column ID_TAXO_GROUP, whose name differs from the field's.
     */
    private Integer id_taxogroup;
    private String insert_mode;
    /**
     * start_date and end_date are Longs stored in INTEGER columns; no unit or range is checked
     * here.
     */
    private Long start_date;
    private Long end_date;
    /**
     * Kept as a raw string; nothing here parses it.
     */
    private String json_data;
    private String project_name;
    private String project_description;
    /**
     * An Integer, not a Boolean, so any number or null may be stored and read back unchanged.
     */
    private Integer project_is_public;
    private Integer project_radius;
    private Integer project_radius_cnt;
    private Integer project_time_notification;

    public Project() {
    }

    /**
     * Assigns each argument as given, nulls included; ProjectDao uses this constructor when it
     * reads a row, passing the columns in this order.
     */
    public Project(Long id, String id_universal, Integer id_website, Integer id_taxogroup, String insert_mode, Long start_date, Long end_date, String json_data, String project_name, String project_description, Integer project_is_public, Integer project_radius, Integer project_radius_cnt, Integer project_time_notification) {
        this.id = id;
        this.id_universal = id_universal;
        this.id_website = id_website;
        this.id_taxogroup = id_taxogroup;
        this.insert_mode = insert_mode;
        this.start_date = start_date;
        this.end_date = end_date;
        this.json_data = json_data;
        this.project_name = project_name;
        this.project_description = project_description;
        this.project_is_public = project_is_public;
        this.project_radius = project_radius;
        this.project_radius_cnt = project_radius_cnt;
        this.project_time_notification = project_time_notification;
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

    public Integer getId_taxogroup() {
        return id_taxogroup;
    }

    public void setId_taxogroup(Integer id_taxogroup) {
        this.id_taxogroup = id_taxogroup;
    }

    public String getInsert_mode() {
        return insert_mode;
    }

    public void setInsert_mode(String insert_mode) {
        this.insert_mode = insert_mode;
    }

    public Long getStart_date() {
        return start_date;
    }

    public void setStart_date(Long start_date) {
        this.start_date = start_date;
    }

    public Long getEnd_date() {
        return end_date;
    }

    public void setEnd_date(Long end_date) {
        this.end_date = end_date;
    }

    public String getJson_data() {
        return json_data;
    }

    public void setJson_data(String json_data) {
        this.json_data = json_data;
    }

    public String getProject_name() {
        return project_name;
    }

    public void setProject_name(String project_name) {
        this.project_name = project_name;
    }

    public String getProject_description() {
        return project_description;
    }

    public void setProject_description(String project_description) {
        this.project_description = project_description;
    }

    public Integer getProject_is_public() {
        return project_is_public;
    }

    public void setProject_is_public(Integer project_is_public) {
        this.project_is_public = project_is_public;
    }

    public Integer getProject_radius() {
        return project_radius;
    }

    public void setProject_radius(Integer project_radius) {
        this.project_radius = project_radius;
    }

    public Integer getProject_radius_cnt() {
        return project_radius_cnt;
    }

    public void setProject_radius_cnt(Integer project_radius_cnt) {
        this.project_radius_cnt = project_radius_cnt;
    }

    public Integer getProject_time_notification() {
        return project_time_notification;
    }

    public void setProject_time_notification(Integer project_time_notification) {
        this.project_time_notification = project_time_notification;
    }

}
