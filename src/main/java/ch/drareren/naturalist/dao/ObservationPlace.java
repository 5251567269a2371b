/*
 * Holds one row of mb_observation_place: a nullable row key, an optional text identifier and a
 * required observation number, which ObservationPlaceDao writes and reads in that column order.
 */
package ch.drareren.naturalist.dao;

/**
 * Entity mapped to table mb_observation_place.
 */
public class ObservationPlace {

    private Long id;
    /**
     * Optional; a null value is stored as SQL NULL in the ID_UNIQUE_MOBILE column.
     */
    private String id_unique_mobile;
    /**
     * Primitive, so it is never null, which matches the NOT NULL column; a new object starts at 0.
     */
    private long id_observation;

    public ObservationPlace() {
    }

    public ObservationPlace(Long id, String id_unique_mobile, long id_observation) {
        this.id = id;
        this.id_unique_mobile = id_unique_mobile;
        this.id_observation = id_observation;
    }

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

    public long getId_observation() {
        return id_observation;
    }

    public void setId_observation(long id_observation) {
        this.id_observation = id_observation;
    }

}
