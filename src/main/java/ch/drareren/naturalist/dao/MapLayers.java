/*
 * Holds one mb_map_layers row as twenty-two nullable fields. Most are strings; min_x, min_y, max_x
 * and max_y are doubles; the zoom, is_base_layer and offline_right fields are Integers; and
 * layer_type is a Long. The full constructor takes the fields in column order, the same order in
 * which MapLayersDao.readEntity passes cursor values.
 */
package ch.drareren.naturalist.dao;

/**
 * Entity mapped to table mb_map_layers.
 */
public class MapLayers {

    private Long id;
    private String name;
    private String extension;
    /**
     * None of the four coordinate fields is checked here, so no ordering between a min and its max
     * is enforced.
     */
    private Double min_x;
    private Double min_y;
    private Double max_x;
    private Double max_y;
    /**
     * resolutions and server_resolutions are each stored as one string; nothing here reads any
     * structure inside them.
     */
    private String resolutions;
    private String srs_code;
    private String bbox_code;
    private Integer zoom_min;
    private Integer zoom_max;
    /**
     * Kept as a plain Integer rather than a Boolean, so whatever number the column holds comes
     * back unchanged instead of being reduced to true or false.
     */
    private Integer is_base_layer;
    private String url1;
    private String url2;
    private String url3;
    private String layer_key;
    private String attribution;
    private String mime_type;
    private Integer offline_right;
    /**
     * The only Long besides id; it is bound and read as a 64-bit value, while the Integer fields
     * are read back with getInt.
     */
    private Long layer_type;
    private String server_resolutions;

    /**
     * Leaves every field null; an instance inserted this way gets its id from SQLite and NULL in
     * every other column.
     */
    public MapLayers() {
    }

    /**
     * Parameter order is the table's column order, ordinals 0 to 21. Several neighbouring
     * parameters share a type, such as url1, url2 and url3, so a call with them swapped still
     * compiles but loads the wrong columns.
     */
    public MapLayers(Long id, String name, String extension, Double min_x, Double min_y, Double max_x, Double max_y, String resolutions, String srs_code, String bbox_code, Integer zoom_min, Integer zoom_max, Integer is_base_layer, String url1, String url2, String url3, String layer_key, String attribution, String mime_type, Integer offline_right, Long layer_type, String server_resolutions) {
        this.id = id;
        this.name = name;
        this.extension = extension;
        this.min_x = min_x;
        this.min_y = min_y;
        this.max_x = max_x;
        this.max_y = max_y;
        this.resolutions = resolutions;
        this.srs_code = srs_code;
        this.bbox_code = bbox_code;
        this.zoom_min = zoom_min;
        this.zoom_max = zoom_max;
        this.is_base_layer = is_base_layer;
        this.url1 = url1;
        this.url2 = url2;
        this.url3 = url3;
        this.layer_key = layer_key;
        this.attribution = attribution;
        this.mime_type = mime_type;
        this.offline_right = offline_right;
        this.layer_type = layer_type;
        this.server_resolutions = server_resolutions;
    }

    /**
     * The getters and setters below only read and write the field, with no checks or conversion,
     * so null is accepted everywhere.
     */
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

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public Double getMin_x() {
        return min_x;
    }

    public void setMin_x(Double min_x) {
        this.min_x = min_x;
    }

    public Double getMin_y() {
        return min_y;
    }

    public void setMin_y(Double min_y) {
        this.min_y = min_y;
    }

    public Double getMax_x() {
        return max_x;
    }

    public void setMax_x(Double max_x) {
        this.max_x = max_x;
    }

    public Double getMax_y() {
        return max_y;
    }

    public void setMax_y(Double max_y) {
        this.max_y = max_y;
    }

    public String getResolutions() {
        return resolutions;
    }

    public void setResolutions(String resolutions) {
        this.resolutions = resolutions;
    }

    public String getSrs_code() {
        return srs_code;
    }

    public void setSrs_code(String srs_code) {
        this.srs_code = srs_code;
    }

    public String getBbox_code() {
        return bbox_code;
    }

    public void setBbox_code(String bbox_code) {
        this.bbox_code = bbox_code;
    }

    public Integer getZoom_min() {
        return zoom_min;
    }

    public void setZoom_min(Integer zoom_min) {
        this.zoom_min = zoom_min;
    }

    public Integer getZoom_max() {
        return zoom_max;
    }

    public void setZoom_max(Integer zoom_max) {
        this.zoom_max = zoom_max;
    }

    public Integer getIs_base_layer() {
        return is_base_layer;
    }

    public void setIs_base_layer(Integer is_base_layer) {
        this.is_base_layer = is_base_layer;
    }

    public String getUrl1() {
        return url1;
    }

    public void setUrl1(String url1) {
        this.url1 = url1;
    }

    public String getUrl2() {
        return url2;
    }

    public void setUrl2(String url2) {
        this.url2 = url2;
    }

    public String getUrl3() {
        return url3;
    }

    public void setUrl3(String url3) {
        this.url3 = url3;
    }

    public String getLayer_key() {
        return layer_key;
    }

    public void setLayer_key(String layer_key) {
        this.layer_key = layer_key;
    }

    public String getAttribution() {
        return attribution;
    }

    public void setAttribution(String attribution) {
        this.attribution = attribution;
    }

    public String getMime_type() {
        return mime_type;
    }

    public void setMime_type(String mime_type) {
        this.mime_type = mime_type;
    }

    public Integer getOffline_right() {
        return offline_right;
    }

    public void setOffline_right(Integer offline_right) {
        this.offline_right = offline_right;
    }

    public Long getLayer_type() {
        return layer_type;
    }

    public void setLayer_type(Long layer_type) {
        this.layer_type = layer_type;
    }

    public String getServer_resolutions() {
        return server_resolutions;
    }

    public void setServer_resolutions(String server_resolutions) {
        this.server_resolutions = server_resolutions;
    }

}
