/*
 * Holds one form's times, location, comment, flags, protocol data and trace, plus a link to a
 * TaxoGroup through id_taxo_group. When a DAO attaches it through __setDaoSession, it keeps the
 * session and its FormDao, which delete and update need. A detached entity throws DaoException
 * from both. setTaxoGroup keeps the related object, the foreign key and the resolved key in step.
 */
package ch.drareren.naturalist.dao;

import de.greenrobot.dao.DaoException;

/**
 * Entity mapped to table mb_form_data.
 */
public class Form {

    private Long id;
    private Long time_start;
    private Long time_stop;
    /**
     * Declared as a boxed Boolean, so an unset flag stays null, distinct from false; sent works
     * the same way.
     */
    private Boolean is_full;
    private String comment;
    private String id_form;
    private Double longitude;
    private Double latitude;
    private Boolean sent;
    /**
     * Foreign key to TaxoGroup; setTaxoGroup keeps it equal to the related object's id.
     */
    private Long id_taxo_group;
    private String protocol_data;
    private String trace;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient FormDao myDao;

    /**
     * Cached related TaxoGroup; in this class it is set only through setTaxoGroup.
     */
    private TaxoGroup taxoGroup;
    /**
     * The id that the cached taxoGroup belongs to. setTaxoGroup sets it equal to id_taxo_group,
     * including null when the group is cleared.
     */
    private Long taxoGroup__resolvedKey;

    /**
     * Leaves every field null and the entity detached, so delete and update throw until a DAO
     * attaches it.
     */
    public Form() {
    }

    public Form(Long id, Long time_start, Long time_stop, Boolean is_full, String comment, String id_form, Double longitude, Double latitude, Boolean sent, Long id_taxo_group, String protocol_data, String trace) {
        this.id = id;
        this.time_start = time_start;
        this.time_stop = time_stop;
        this.is_full = is_full;
        this.comment = comment;
        this.id_form = id_form;
        this.longitude = longitude;
        this.latitude = latitude;
        this.sent = sent;
        this.id_taxo_group = id_taxo_group;
        this.protocol_data = protocol_data;
        this.trace = trace;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // A null session also clears myDao, which detaches the entity again.
        myDao = daoSession != null ? daoSession.getFormDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getTime_start() {
        return time_start;
    }

    public void setTime_start(Long time_start) {
        this.time_start = time_start;
    }

    public Long getTime_stop() {
        return time_stop;
    }

    public void setTime_stop(Long time_stop) {
        this.time_stop = time_stop;
    }

    public Boolean getIs_full() {
        return is_full;
    }

    public void setIs_full(Boolean is_full) {
        this.is_full = is_full;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getId_form() {
        return id_form;
    }

    public void setId_form(String id_form) {
        this.id_form = id_form;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Boolean getSent() {
        return sent;
    }

    public void setSent(Boolean sent) {
        this.sent = sent;
    }

    public Long getId_taxo_group() {
        return id_taxo_group;
    }

    public void setId_taxo_group(Long id_taxo_group) {
        this.id_taxo_group = id_taxo_group;
    }

    public String getProtocol_data() {
        return protocol_data;
    }

    public void setProtocol_data(String protocol_data) {
        this.protocol_data = protocol_data;
    }

    public String getTrace() {
        return trace;
    }

    public void setTrace(String trace) {
        this.trace = trace;
    }

    public void setTaxoGroup(TaxoGroup taxoGroup) {
        // Synchronized, so the object, id_taxo_group and the resolved key change together for any
        // other thread that locks this entity.
        synchronized (this) {
            this.taxoGroup = taxoGroup;
            // Passing null clears the foreign key as well. For example, a group with id 7 sets
            // id_taxo_group and the resolved key to 7.
            id_taxo_group = taxoGroup == null ? null : taxoGroup.getId();
            taxoGroup__resolvedKey = id_taxo_group;
        }
    }

    /** Convenient call for {@link de.greenrobot.dao.AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        // Checked here so a detached entity fails with DaoException instead of a
        // NullPointerException on myDao.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }    
        myDao.delete(this);
    }

    /** Convenient call for {@link de.greenrobot.dao.AbstractDao#update(Object)}. Entity must attached to an entity context. */
    public void update() {
        // Same attachment check as in delete, before the entity is handed to FormDao.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }    
        myDao.update(this);
    }

}
