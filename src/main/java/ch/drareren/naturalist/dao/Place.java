/*
 * Holds one row of mb_place, eighteen nullable fields from the row key through text, coordinates,
 * integers and flags, which PlaceDao binds and reads by column position. Every field is a wrapper
 * type, so null stands for SQL NULL in its column. The extra constructor fills only the fields a
 * new local record needs, leaves the id null so the insert assigns one, and turns its boolean sent
 * flag into the integer that the sent field holds.
 */
package ch.drareren.naturalist.dao;

/**
 * Entity mapped to table mb_place.
 */
public class Place {

    /**
     * Null until the row is inserted; PlaceDao then sets it to the assigned rowid.
     */
    private Long id;
    private String id_unique_mobile;
    private String name;
    /**
     * lat and lon are stored in REAL columns; null means no coordinate was recorded.
     */
    private Double lat;
    private Double lon;
    private String description;
    private Integer life_span;
    private Integer height;
    private Integer orientation;
    private String picture_url;
    private Integer picture_mark_x;
    private Integer picture_mark_y;
    private Integer radius;
    /**
     * Kept as a JSON string; nothing here parses or checks it.
     */
    private String fields_json;
    private Integer type;
    /**
     * finished and picture_sent are three-state: null, true or false, stored as NULL, 1 or 0.
     */
    private Boolean finished;
    private Boolean picture_sent;
    /**
     * An Integer rather than a Boolean, so values other than 0 and 1 can be stored through
     * setSent.
     */
    private Integer sent;

    public Place() {
    }

    public Place(Long id, String id_unique_mobile, String name, Double lat, Double lon, String description, Integer life_span, Integer height, Integer orientation, String picture_url, Integer picture_mark_x, Integer picture_mark_y, Integer radius, String fields_json, Integer type, Boolean finished, Boolean picture_sent, Integer sent) {
        this.id = id;
        this.id_unique_mobile = id_unique_mobile;
        this.name = name;
        this.lat = lat;
        this.lon = lon;
        this.description = description;
        this.life_span = life_span;
        this.height = height;
        this.orientation = orientation;
        this.picture_url = picture_url;
        this.picture_mark_x = picture_mark_x;
        this.picture_mark_y = picture_mark_y;
        this.radius = radius;
        this.fields_json = fields_json;
        this.type = type;
        this.finished = finished;
        this.picture_sent = picture_sent;
        this.sent = sent;
    }

    // KEEP METHODS - put your custom methods here
    /** A new local object: not yet finished, its picture and itself not yet sent. */
    public Place(String id_unique_mobile, String name, double lat, double lon, int life_span, int type, int radius, String fields_json, boolean finished, boolean picture_sent, boolean sent) {
        // Passes null for the id, description, height, orientation, picture URL and both picture
        // marks, so those columns are written as NULL. The primitive arguments are boxed and
        // cannot be null. sent becomes 1 for true and 0 for false, so true is stored as SENT = 1,
        // while finished and picture_sent stay Booleans and are bound as 1 or 0 by PlaceDao.
        this(null, id_unique_mobile, name, lat, lon, null, life_span, null, null, null, null, null, radius, fields_json, type, finished, picture_sent, sent ? 1 : 0);
    }
    // KEEP METHODS END

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getId_unique_mobile() {
        return id_unique_mobile;
    }

    public void setId_unique_mobile(String id_unique_mobile) {
        this.id_unique_mobile = id_unique_mobile;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Double getLat() {
        return lat;
    }

    public void setLat(Double lat) {
        this.lat = lat;
    }

    public Double getLon() {
        return lon;
    }

    public void setLon(Double lon) {
        this.lon = lon;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Integer getLife_span() {
        return life_span;
    }

    public void setLife_span(Integer life_span) {
        this.life_span = life_span;
    }

    public Integer getHeight() {
        return height;
    }

    public void setHeight(Integer height) {
        this.height = height;
    }

    public Integer getOrientation() {
        return orientation;
    }

    public void setOrientation(Integer orientation) {
        this.orientation = orientation;
    }

    public String getPicture_url() {
        return picture_url;
    }

    public void setPicture_url(String picture_url) {
        this.picture_url = picture_url;
    }

    public Integer getPicture_mark_x() {
        return picture_mark_x;
    }

    public void setPicture_mark_x(Integer picture_mark_x) {
        this.picture_mark_x = picture_mark_x;
    }

    public Integer getPicture_mark_y() {
        return picture_mark_y;
    }

    public void setPicture_mark_y(Integer picture_mark_y) {
        this.picture_mark_y = picture_mark_y;
    }

    public Integer getRadius() {
        return radius;
    }

    public void setRadius(Integer radius) {
        this.radius = radius;
    }

    public String getFields_json() {
        return fields_json;
    }

    public void setFields_json(String fields_json) {
        this.fields_json = fields_json;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public Boolean getFinished() {
        return finished;
    }

    public void setFinished(Boolean finished) {
        this.finished = finished;
    }

    public Boolean getPicture_sent() {
        return picture_sent;
    }

    public void setPicture_sent(Boolean picture_sent) {
        this.picture_sent = picture_sent;
    }

    public Integer getSent() {
        return sent;
    }

    /**
     * Accepts any Integer, including null; the shown constructor only ever supplies 0 or 1.
     */
    public void setSent(Integer sent) {
        this.sent = sent;
    }

}
