/*
 * greenDAO entity for a family row: an id, a name and the id of its taxonomic group, plus two
 * lazily resolved relations. After __setDaoSession attaches it, getTaxoGroup loads the group by
 * id_taxo_group and getSpecie queries this family's species, caching each result. delete, refresh
 * and update forward to the family DAO and throw DaoException while the entity is detached.
 */
package ch.drareren.naturalist.dao;

import de.greenrobot.dao.DaoException;

import java.util.List;

public class Family {
  private TaxoGroup taxoGroup;
  private List<Specie> Specie;
  /** Used for active entity operations. */
  private transient FamilyDao myDao;
  private transient DaoSession daoSession;

  /**
   * Key the cached taxoGroup was loaded for; null until the first resolve or setTaxoGroup.
   */
  private Long taxoGroup__resolvedKey;

  private Long id;
  private String name;
  /**
   * Primitive, so a family always has a group key; the no-argument constructor leaves it at 0.
   */
  private long id_taxo_group;

  public Family() {
  }

  public Family(Long id) {
    this.id = id;
  }

  public Family(Long id, String name, long id_taxo_group) {
    this.id = id;
    this.name = name;
    this.id_taxo_group = id_taxo_group;
  }

  /**
   * Passing null detaches the entity: myDao becomes null, so the forwarding methods throw.
   */
  public void __setDaoSession(DaoSession daoSession) {
    this.daoSession = daoSession;
    this.myDao = daoSession != null ? daoSession.getFamilyDao() : null;
  }

  public void delete() {
    if (this.myDao == null) {
      throw new DaoException("Entity is detached from DAO context");
    }
    this.myDao.delete(this);
  }

  public Long getId() {
    return this.id;
  }

  public long getId_taxo_group() {
    return this.id_taxo_group;
  }

  public String getName() {
    return this.name;
  }

  /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
  public List<Specie> getSpecie() {
    // The query runs outside the lock. If two threads race, the first list stored wins and the
    // other result is dropped. Call resetSpecie to force a new query.
    if (this.Specie == null) {
      if (this.daoSession == null) {
        throw new DaoException("Entity is detached from DAO context");
      }
      List<Specie> list = this.daoSession.getSpecieDao()._queryFamily_Specie(this.id);
      synchronized (this) {
        if (this.Specie == null) {
          this.Specie = list;
        }
      }
    }
    return this.Specie;
  }

  public TaxoGroup getTaxoGroup() {
    long key = this.id_taxo_group;
    // Reloads whenever the key differs from the one last resolved. For example, with a group
    // resolved for key 3, calling setId_taxo_group(5) makes the next call load group 5.
    if (this.taxoGroup__resolvedKey == null || (!this.taxoGroup__resolvedKey.equals(Long.valueOf(key)))) {
      if (this.daoSession == null) {
        throw new DaoException("Entity is detached from DAO context");
      }
      TaxoGroup group = this.daoSession.getTaxoGroupDao().load(Long.valueOf(key));
      synchronized (this) {
        this.taxoGroup = group;
        this.taxoGroup__resolvedKey = Long.valueOf(key);
      }
    }
    return this.taxoGroup;
  }

  public void refresh() {
    if (this.myDao == null) {
      throw new DaoException("Entity is detached from DAO context");
    }
    this.myDao.refresh(this);
  }

  public synchronized void resetSpecie() {
    this.Specie = null;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public void setId_taxo_group(long id_taxo_group) {
    this.id_taxo_group = id_taxo_group;
  }

  public void setName(String name) {
    this.name = name;
  }

  /**
   * The group must have a non-null id. Its id becomes both id_taxo_group and the resolved key in
   * one locked step, so getTaxoGroup then returns it without a query.
   */
  public void setTaxoGroup(TaxoGroup taxoGroup) {
    if (taxoGroup == null) {
      throw new DaoException("To-one property 'id_taxo_group' has not-null constraint; cannot set to-one to null");
    }
    synchronized (this) {
      this.taxoGroup = taxoGroup;
      long key = taxoGroup.getId().longValue();
      this.id_taxo_group = key;
      this.taxoGroup__resolvedKey = Long.valueOf(key);
    }
  }

  public void update() {
    if (this.myDao == null) {
      throw new DaoException("Entity is detached from DAO context");
    }
    this.myDao.update(this);
  }
}
