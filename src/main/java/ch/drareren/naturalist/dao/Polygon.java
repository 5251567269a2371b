/*
 * Holds only a nullable row key for mb_polygon, written and read by PolygonDao.
 */
package ch.drareren.naturalist.dao;

/**
 * Entity mapped to table mb_polygon.
 */
public class Polygon {

    private Long id;

    public Polygon() {
    }

    public Polygon(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

}
