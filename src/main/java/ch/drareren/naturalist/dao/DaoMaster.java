/*
 * Central schema registry for the greenDAO layer. The constructor registers each of the 21 DAO
 * classes with the base class, which keeps one config per class in daoConfigMap, and each new
 * DaoSession is built from that map and the same database. The static helpers create or drop the
 * tables of the same 21 DAOs in one fixed order, handing the work to each DAO's own createTable or
 * dropTable. A DaoMaster must exist before sessions can be opened, because sessions read every
 * config from its map.
 */
package ch.drareren.naturalist.dao;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDaoMaster;
import de.greenrobot.dao.identityscope.IdentityScopeType;

public class DaoMaster extends AbstractDaoMaster {

  /**
   * Every DAO class that DaoSession reads from the map must be registered here. A class missing
   * from this list makes daoConfigMap.get return null in the DaoSession constructor.
   */
  public DaoMaster(SQLiteDatabase database, int schemaVersion) {
    super(database, schemaVersion);
    registerDaoClass(ProjectDao.class);
    registerDaoClass(SiteDao.class);
    registerDaoClass(FieldProtocolDao.class);
    registerDaoClass(WebsiteDao.class);
    registerDaoClass(TaxoWebsiteDao.class);
    registerDaoClass(MapLayersDao.class);
    registerDaoClass(TaxoGroupDao.class);
    registerDaoClass(FamilyDao.class);
    registerDaoClass(SpecieDao.class);
    registerDaoClass(ObservationDao.class);
    registerDaoClass(FormDao.class);
    registerDaoClass(KeywordsDao.class);
    registerDaoClass(SpeciesKeywordsDao.class);
    registerDaoClass(ObservationDetailDao.class);
    registerDaoClass(MediaDao.class);
    registerDaoClass(ModuleDao.class);
    registerDaoClass(MbConfigDao.class);
    registerDaoClass(PlaceDao.class);
    registerDaoClass(ObservationPlaceDao.class);
    registerDaoClass(PolygonDao.class);
    registerDaoClass(StatsDao.class);
  }

  /**
   * The ifNotExists flag goes unchanged to every DAO, so passing true lets the call run on a
   * database where some tables already exist.
   */
  public static void createAllTables(SQLiteDatabase database, boolean ifNotExists) {
    ProjectDao.createTable(database, ifNotExists);
    SiteDao.createTable(database, ifNotExists);
    FieldProtocolDao.createTable(database, ifNotExists);
    WebsiteDao.createTable(database, ifNotExists);
    TaxoWebsiteDao.createTable(database, ifNotExists);
    MapLayersDao.createTable(database, ifNotExists);
    TaxoGroupDao.createTable(database, ifNotExists);
    FamilyDao.createTable(database, ifNotExists);
    SpecieDao.createTable(database, ifNotExists);
    ObservationDao.createTable(database, ifNotExists);
    FormDao.createTable(database, ifNotExists);
    KeywordsDao.createTable(database, ifNotExists);
    SpeciesKeywordsDao.createTable(database, ifNotExists);
    ObservationDetailDao.createTable(database, ifNotExists);
    MediaDao.createTable(database, ifNotExists);
    ModuleDao.createTable(database, ifNotExists);
    MbConfigDao.createTable(database, ifNotExists);
    PlaceDao.createTable(database, ifNotExists);
    ObservationPlaceDao.createTable(database, ifNotExists);
    PolygonDao.createTable(database, ifNotExists);
    StatsDao.createTable(database, ifNotExists);
  }

  /**
   * Tables are dropped in the same order they are created, and ifExists goes unchanged to each
   * DAO.
   */
  public static void dropAllTables(SQLiteDatabase database, boolean ifExists) {
    ProjectDao.dropTable(database, ifExists);
    SiteDao.dropTable(database, ifExists);
    FieldProtocolDao.dropTable(database, ifExists);
    WebsiteDao.dropTable(database, ifExists);
    TaxoWebsiteDao.dropTable(database, ifExists);
    MapLayersDao.dropTable(database, ifExists);
    TaxoGroupDao.dropTable(database, ifExists);
    FamilyDao.dropTable(database, ifExists);
    SpecieDao.dropTable(database, ifExists);
    ObservationDao.dropTable(database, ifExists);
    FormDao.dropTable(database, ifExists);
    KeywordsDao.dropTable(database, ifExists);
    SpeciesKeywordsDao.dropTable(database, ifExists);
    ObservationDetailDao.dropTable(database, ifExists);
    MediaDao.dropTable(database, ifExists);
    ModuleDao.dropTable(database, ifExists);
    MbConfigDao.dropTable(database, ifExists);
    PlaceDao.dropTable(database, ifExists);
    ObservationPlaceDao.dropTable(database, ifExists);
    PolygonDao.dropTable(database, ifExists);
    StatsDao.dropTable(database, ifExists);
  }

  /**
   * Both newSession variants build a fresh DaoSession on every call. The no-argument form uses the
   * Session identity scope, and the other takes the scope type from the caller.
   */
  public DaoSession newSession() {
    return newDefaultSession();
  }

  public DaoSession newSession(IdentityScopeType type) {
    return newTypedSession(type);
  }

  /**
   * Every session shares this master's database and config map. Each session clones the configs it
   * needs, so sessions do not share identity caches.
   */
  public DaoSession newDefaultSession() {
    return new DaoSession(this.db, IdentityScopeType.Session, this.daoConfigMap);
  }

  public DaoSession newTypedSession(IdentityScopeType type) {
    return new DaoSession(this.db, type, this.daoConfigMap);
  }
}
