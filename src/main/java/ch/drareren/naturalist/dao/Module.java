/*
 * Entity for one row of mb_module: a module name and a JSON text payload tied to an observation by
 * id_observation. Once ModuleDao attaches it to a DaoSession, the instance holds its own ModuleDao
 * and can delete or update its row directly. Until then both calls throw.
 */
package ch.drareren.naturalist.dao;

import de.greenrobot.dao.DaoException;

/**
 * Entity mapped to table mb_module.
 */
public class Module {

    private Long id;
    private String module_name;
    private String json;
    /**
     * Primitive, so it is never null and is 0 by default. It fills a NOT NULL column.
     */
    private long id_observation;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient ModuleDao myDao;

    public Module() {
    }

    public Module(Long id, String module_name, String json, long id_observation) {
        this.id = id;
        this.module_name = module_name;
        this.json = json;
        this.id_observation = id_observation;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // A null session also clears myDao, so delete() and update() throw afterwards.
        myDao = daoSession != null ? daoSession.getModuleDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getModule_name() {
        return module_name;
    }

    public void setModule_name(String module_name) {
        this.module_name = module_name;
    }

    public String getJson() {
        return json;
    }

    public void setJson(String json) {
        this.json = json;
    }

    public long getId_observation() {
        return id_observation;
    }

    public void setId_observation(long id_observation) {
        this.id_observation = id_observation;
    }

    /** Convenient call for {@link de.greenrobot.dao.AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        // Fails fast when no session was set, rather than reaching a null DAO.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }    
        myDao.delete(this);
    }

    /** Convenient call for {@link de.greenrobot.dao.AbstractDao#update(Object)}. Entity must attached to an entity context. */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }    
        // Writes every current field back to the row whose _id equals this entity's id.
        myDao.update(this);
    }

}
