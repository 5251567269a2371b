/*
 * Holds one observation detail row together with a to-one link to its Observation through
 * id_observation. getObservation loads that Observation lazily from the DaoSession and caches it
 * along with the key it was loaded for, reloading whenever id_observation changes. The session,
 * set through __setDaoSession, also supplies the DAO behind delete, update and refresh. Those
 * three methods, and a first or changed lookup in getObservation, throw DaoException until a
 * session is attached.
 */
package ch.drareren.naturalist.dao;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.DaoException;

/** 
 * Entity holding the details of an observation.
 */
public class ObservationDetail {

    private Long id;
    private Integer quantity;
    private String age;
    private String gender;
    private String condition;
    private String flowermaturity;
    /**
     * Primitive, so the link to an observation can never be null; setObservation keeps it in step
     * with the cached object.
     */
    private long id_observation;
    private String distance;
    private String contact;
    private String section;
    private String id_detail;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient ObservationDetailDao myDao;

    /**
     * Cached Observation, valid only while observation__resolvedKey equals id_observation.
     */
    private Observation observation;
    /**
     * The id_observation value the cache was loaded for; null means nothing has been loaded yet.
     */
    private Long observation__resolvedKey;


    public ObservationDetail() {
    }

    public ObservationDetail(Long id) {
        this.id = id;
    }

    /**
     * Only the data fields are set here, so the object stays detached (no session, no DAO) until
     * __setDaoSession is called.
     */
    public ObservationDetail(Long id, Integer quantity, String age, String gender, String condition, String flowermaturity, long id_observation, String distance, String contact, String section, String id_detail) {
        this.id = id;
        this.quantity = quantity;
        this.age = age;
        this.gender = gender;
        this.condition = condition;
        this.flowermaturity = flowermaturity;
        this.id_observation = id_observation;
        this.distance = distance;
        this.contact = contact;
        this.section = section;
        this.id_detail = id_detail;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // A null session also clears myDao, which detaches the entity for delete, update and
        // refresh.
        myDao = daoSession != null ? daoSession.getObservationDetailDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Integer getQuantity() {
        return quantity;
    }

    public void setQuantity(Integer quantity) {
        this.quantity = quantity;
    }

    public String getAge() {
        return age;
    }

    public void setAge(String age) {
        this.age = age;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public String getFlowermaturity() {
        return flowermaturity;
    }

    public void setFlowermaturity(String flowermaturity) {
        this.flowermaturity = flowermaturity;
    }

    public long getId_observation() {
        return id_observation;
    }

    /**
     * Changing the key does not clear the cache: the next getObservation sees that the key differs
     * from the resolved key and reloads.
     */
    public void setId_observation(long id_observation) {
        this.id_observation = id_observation;
    }

    public String getDistance() {
        return distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public String getContact() {
        return contact;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }

    public String getSection() {
        return section;
    }

    public void setSection(String section) {
        this.section = section;
    }

    public String getId_detail() {
        return id_detail;
    }

    public void setId_detail(String id_detail) {
        this.id_detail = id_detail;
    }

    /** To-one relationship, resolved on first access. */
    public Observation getObservation() {
        long __key = this.id_observation;
        // Reloads when nothing is cached or the key changed, for example resolved 5 but
        // id_observation now 7. If the key still matches, the cached object is returned even when
        // the entity is detached.
        if (observation__resolvedKey == null || !observation__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            // The load runs outside the lock, and only the paired assignment below is
            // synchronized, so observation and its resolved key always change together. A missing
            // row caches null until the key changes.
            Observation observationNew = daoSession.getObservationDao().load(__key);
            synchronized (this) {
                observation = observationNew;
            	observation__resolvedKey = __key;
            }
        }
        return observation;
    }

    public void setObservation(Observation observation) {
        if (observation == null) {
            // A null observation is rejected because id_observation is a primitive and cannot
            // represent a missing link.
            throw new DaoException("To-one property 'id_observation' has not-null constraint; cannot set to-one to null");
        }
        synchronized (this) {
            this.observation = observation;
            // The observation's Long id is unboxed into the primitive field, so the observation
            // must already have an id, for example after being inserted.
            id_observation = observation.getId();
            // Marks the link as resolved, so getObservation returns this object without querying
            // the database.
            observation__resolvedKey = id_observation;
        }
    }

    /** Convenient call for {@link AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        // myDao is set only when __setDaoSession received a non-null session.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }    
        myDao.delete(this);
    }

    /** Convenient call for {@link AbstractDao#update(Object)}. Entity must attached to an entity context. */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }    
        myDao.update(this);
    }

    /** Convenient call for {@link AbstractDao#refresh(Object)}. Entity must attached to an entity context. */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }    
        myDao.refresh(this);
    }

}
