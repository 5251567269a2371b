/*
 * Entity for one row of mb_media: an image URL tied to an observation by id_observation, with
 * nullable sent and hidden flags. MediaDao attaches an instance to a DaoSession, which gives it
 * its own DAO for delete(). An instance built with new stays detached until a session is set.
 */
package ch.drareren.naturalist.dao;

import de.greenrobot.dao.DaoException;

/**
 * Entity mapped to table mb_media.
 */
public class Media {

    private Long id;
    private String image_url;
    /**
     * Primitive long, so it is never null and defaults to 0. It fills a NOT NULL column.
     */
    private long id_observation;
    private Boolean sent;
    private Boolean hidden;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient MediaDao myDao;

    public Media() {
    }

    public Media(Long id, String image_url, long id_observation, Boolean sent, Boolean hidden) {
        this.id = id;
        this.image_url = image_url;
        this.id_observation = id_observation;
        this.sent = sent;
        this.hidden = hidden;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // A null session also clears myDao, which detaches the entity.
        myDao = daoSession != null ? daoSession.getMediaDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getImage_url() {
        return image_url;
    }

    public void setImage_url(String image_url) {
        this.image_url = image_url;
    }

    public long getId_observation() {
        return id_observation;
    }

    public void setId_observation(long id_observation) {
        this.id_observation = id_observation;
    }

    public Boolean getSent() {
        return sent;
    }

    public void setSent(Boolean sent) {
        this.sent = sent;
    }

    public Boolean getHidden() {
        return hidden;
    }

    public void setHidden(Boolean hidden) {
        this.hidden = hidden;
    }

    /** Convenient call for {@link de.greenrobot.dao.AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        // An entity whose session was never set, or was set to null, throws here instead of
        // touching the database.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }    
        myDao.delete(this);
    }

}
