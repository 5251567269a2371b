/*
 * Per-session container for the 21 generated DAOs. The constructor takes the shared config map
 * from DaoMaster, clones each config, gives the clone an identity scope of the requested type,
 * builds the matching DAO on it, and registers that DAO under its entity class with the base
 * session. Entities attached to a session reach their DAOs through the getters here, as Family
 * does for its own, species and taxonomic-group lookups. Because each session works on clones, the
 * identity caches of two sessions stay separate while they share one database, and clear empties
 * only this session's caches.
 */
package ch.drareren.naturalist.dao;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

public class DaoSession extends AbstractDaoSession {
  /**
   * One cloned config per DAO, owned by this session. Each holds the identity scope that clear
   * empties.
   */
  private final DaoConfig projectDaoConfig;
  private final DaoConfig siteDaoConfig;
  private final DaoConfig fieldProtocolDaoConfig;
  private final DaoConfig websiteDaoConfig;
  private final DaoConfig taxoWebsiteDaoConfig;
  private final DaoConfig mapLayersDaoConfig;
  private final DaoConfig taxoGroupDaoConfig;
  private final DaoConfig familyDaoConfig;
  private final DaoConfig specieDaoConfig;
  private final DaoConfig observationDaoConfig;
  private final DaoConfig formDaoConfig;
  private final DaoConfig keywordsDaoConfig;
  private final DaoConfig speciesKeywordsDaoConfig;
  private final DaoConfig observationDetailDaoConfig;
  private final DaoConfig mediaDaoConfig;
  private final DaoConfig moduleDaoConfig;
  private final DaoConfig mbConfigDaoConfig;
  private final DaoConfig placeDaoConfig;
  private final DaoConfig observationPlaceDaoConfig;
  private final DaoConfig polygonDaoConfig;
  private final DaoConfig statsDaoConfig;
  /**
   * DAO instances are created once in the constructor and returned by the getters for the life of
   * the session.
   */
  private final ProjectDao projectDao;
  private final SiteDao siteDao;
  private final FieldProtocolDao fieldProtocolDao;
  private final WebsiteDao websiteDao;
  private final TaxoWebsiteDao taxoWebsiteDao;
  private final MapLayersDao mapLayersDao;
  private final TaxoGroupDao taxoGroupDao;
  private final FamilyDao familyDao;
  private final SpecieDao specieDao;
  private final ObservationDao observationDao;
  private final FormDao formDao;
  private final KeywordsDao keywordsDao;
  private final SpeciesKeywordsDao speciesKeywordsDao;
  private final ObservationDetailDao observationDetailDao;
  private final MediaDao mediaDao;
  private final ModuleDao moduleDao;
  private final MbConfigDao mbConfigDao;
  private final PlaceDao placeDao;
  private final ObservationPlaceDao observationPlaceDao;
  private final PolygonDao polygonDao;
  private final StatsDao statsDao;

  /**
   * Precondition: daoConfigMap must hold an entry for all 21 DAO classes, as DaoMaster's
   * constructor registers them. A missing entry makes get return null, and the clone call then
   * throws. The map's own entries are left as they are, since each is cloned before use.
   */
  public DaoSession(SQLiteDatabase database, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
    super(database);
    // Cloning before initIdentityScope ties the scope to this session's copy rather than to the
    // config the master hands to every session. Without the clone, two sessions would share one
    // cache.
    this.projectDaoConfig = daoConfigMap.get(ProjectDao.class).clone();
    // The scope type is the one passed in: DaoMaster.newSession passes Session, and
    // newTypedSession passes the caller's choice.
    this.projectDaoConfig.initIdentityScope(type);
    this.siteDaoConfig = daoConfigMap.get(SiteDao.class).clone();
    this.siteDaoConfig.initIdentityScope(type);
    this.fieldProtocolDaoConfig = daoConfigMap.get(FieldProtocolDao.class).clone();
    this.fieldProtocolDaoConfig.initIdentityScope(type);
    this.websiteDaoConfig = daoConfigMap.get(WebsiteDao.class).clone();
    this.websiteDaoConfig.initIdentityScope(type);
    this.taxoWebsiteDaoConfig = daoConfigMap.get(TaxoWebsiteDao.class).clone();
    this.taxoWebsiteDaoConfig.initIdentityScope(type);
    this.mapLayersDaoConfig = daoConfigMap.get(MapLayersDao.class).clone();
    this.mapLayersDaoConfig.initIdentityScope(type);
    this.taxoGroupDaoConfig = daoConfigMap.get(TaxoGroupDao.class).clone();
    this.taxoGroupDaoConfig.initIdentityScope(type);
    this.familyDaoConfig = daoConfigMap.get(FamilyDao.class).clone();
    this.familyDaoConfig.initIdentityScope(type);
    this.specieDaoConfig = daoConfigMap.get(SpecieDao.class).clone();
    this.specieDaoConfig.initIdentityScope(type);
    this.observationDaoConfig = daoConfigMap.get(ObservationDao.class).clone();
    this.observationDaoConfig.initIdentityScope(type);
    this.formDaoConfig = daoConfigMap.get(FormDao.class).clone();
    this.formDaoConfig.initIdentityScope(type);
    this.keywordsDaoConfig = daoConfigMap.get(KeywordsDao.class).clone();
    this.keywordsDaoConfig.initIdentityScope(type);
    this.speciesKeywordsDaoConfig = daoConfigMap.get(SpeciesKeywordsDao.class).clone();
    this.speciesKeywordsDaoConfig.initIdentityScope(type);
    this.observationDetailDaoConfig = daoConfigMap.get(ObservationDetailDao.class).clone();
    this.observationDetailDaoConfig.initIdentityScope(type);
    this.mediaDaoConfig = daoConfigMap.get(MediaDao.class).clone();
    this.mediaDaoConfig.initIdentityScope(type);
    this.moduleDaoConfig = daoConfigMap.get(ModuleDao.class).clone();
    this.moduleDaoConfig.initIdentityScope(type);
    this.mbConfigDaoConfig = daoConfigMap.get(MbConfigDao.class).clone();
    this.mbConfigDaoConfig.initIdentityScope(type);
    this.placeDaoConfig = daoConfigMap.get(PlaceDao.class).clone();
    this.placeDaoConfig.initIdentityScope(type);
    this.observationPlaceDaoConfig = daoConfigMap.get(ObservationPlaceDao.class).clone();
    this.observationPlaceDaoConfig.initIdentityScope(type);
    this.polygonDaoConfig = daoConfigMap.get(PolygonDao.class).clone();
    this.polygonDaoConfig.initIdentityScope(type);
    this.statsDaoConfig = daoConfigMap.get(StatsDao.class).clone();
    this.statsDaoConfig.initIdentityScope(type);
    // DAOs are built only after every config has its identity scope. Each DAO gets this session,
    // so entities it loads can be attached to it.
    this.projectDao = new ProjectDao(this.projectDaoConfig, this);
    this.siteDao = new SiteDao(this.siteDaoConfig, this);
    this.fieldProtocolDao = new FieldProtocolDao(this.fieldProtocolDaoConfig, this);
    this.websiteDao = new WebsiteDao(this.websiteDaoConfig, this);
    this.taxoWebsiteDao = new TaxoWebsiteDao(this.taxoWebsiteDaoConfig, this);
    this.mapLayersDao = new MapLayersDao(this.mapLayersDaoConfig, this);
    this.taxoGroupDao = new TaxoGroupDao(this.taxoGroupDaoConfig, this);
    this.familyDao = new FamilyDao(this.familyDaoConfig, this);
    this.specieDao = new SpecieDao(this.specieDaoConfig, this);
    this.observationDao = new ObservationDao(this.observationDaoConfig, this);
    this.formDao = new FormDao(this.formDaoConfig, this);
    this.keywordsDao = new KeywordsDao(this.keywordsDaoConfig, this);
    this.speciesKeywordsDao = new SpeciesKeywordsDao(this.speciesKeywordsDaoConfig, this);
    this.observationDetailDao = new ObservationDetailDao(this.observationDetailDaoConfig, this);
    this.mediaDao = new MediaDao(this.mediaDaoConfig, this);
    this.moduleDao = new ModuleDao(this.moduleDaoConfig, this);
    this.mbConfigDao = new MbConfigDao(this.mbConfigDaoConfig, this);
    this.placeDao = new PlaceDao(this.placeDaoConfig, this);
    this.observationPlaceDao = new ObservationPlaceDao(this.observationPlaceDaoConfig, this);
    this.polygonDao = new PolygonDao(this.polygonDaoConfig, this);
    this.statsDao = new StatsDao(this.statsDaoConfig, this);
    // Registering maps each entity class to its DAO in the base session, so generic calls made
    // with an entity object find the DAO for that object's class. Each of the 21 entity classes
    // maps to exactly one DAO.
    registerDao(Project.class, this.projectDao);
    registerDao(Site.class, this.siteDao);
    registerDao(FieldProtocol.class, this.fieldProtocolDao);
    registerDao(Website.class, this.websiteDao);
    registerDao(TaxoWebsite.class, this.taxoWebsiteDao);
    registerDao(MapLayers.class, this.mapLayersDao);
    registerDao(TaxoGroup.class, this.taxoGroupDao);
    registerDao(Family.class, this.familyDao);
    registerDao(Specie.class, this.specieDao);
    registerDao(Observation.class, this.observationDao);
    registerDao(Form.class, this.formDao);
    registerDao(Keywords.class, this.keywordsDao);
    registerDao(SpeciesKeywords.class, this.speciesKeywordsDao);
    registerDao(ObservationDetail.class, this.observationDetailDao);
    registerDao(Media.class, this.mediaDao);
    registerDao(Module.class, this.moduleDao);
    registerDao(MbConfig.class, this.mbConfigDao);
    registerDao(Place.class, this.placeDao);
    registerDao(ObservationPlace.class, this.observationPlaceDao);
    registerDao(Polygon.class, this.polygonDao);
    registerDao(Stats.class, this.statsDao);
  }

  /**
   * Empties the identity scope of every DAO config in this session, so later loads read rows from
   * the database instead of returning cached objects. Entity objects already handed out keep their
   * field values.
   */
  public void clear() {
    this.projectDaoConfig.getIdentityScope().clear();
    this.siteDaoConfig.getIdentityScope().clear();
    this.fieldProtocolDaoConfig.getIdentityScope().clear();
    this.websiteDaoConfig.getIdentityScope().clear();
    this.taxoWebsiteDaoConfig.getIdentityScope().clear();
    this.mapLayersDaoConfig.getIdentityScope().clear();
    this.taxoGroupDaoConfig.getIdentityScope().clear();
    this.familyDaoConfig.getIdentityScope().clear();
    this.specieDaoConfig.getIdentityScope().clear();
    this.observationDaoConfig.getIdentityScope().clear();
    this.formDaoConfig.getIdentityScope().clear();
    this.keywordsDaoConfig.getIdentityScope().clear();
    this.speciesKeywordsDaoConfig.getIdentityScope().clear();
    this.observationDetailDaoConfig.getIdentityScope().clear();
    this.mediaDaoConfig.getIdentityScope().clear();
    this.moduleDaoConfig.getIdentityScope().clear();
    this.mbConfigDaoConfig.getIdentityScope().clear();
    this.placeDaoConfig.getIdentityScope().clear();
    this.observationPlaceDaoConfig.getIdentityScope().clear();
    this.polygonDaoConfig.getIdentityScope().clear();
    this.statsDaoConfig.getIdentityScope().clear();
  }

  /**
   * Each getter returns the single DAO built for this session. Family reaches getFamilyDao,
   * getSpecieDao and getTaxoGroupDao through its attached session.
   */
  public FamilyDao getFamilyDao() {
    return this.familyDao;
  }

  public FieldProtocolDao getFieldProtocolDao() {
    return this.fieldProtocolDao;
  }

  public FormDao getFormDao() {
    return this.formDao;
  }

  public KeywordsDao getKeywordsDao() {
    return this.keywordsDao;
  }

  public MapLayersDao getMapLayersDao() {
    return this.mapLayersDao;
  }

  public MbConfigDao getMbConfigDao() {
    return this.mbConfigDao;
  }

  public MediaDao getMediaDao() {
    return this.mediaDao;
  }

  public ModuleDao getModuleDao() {
    return this.moduleDao;
  }

  public ObservationDao getObservationDao() {
    return this.observationDao;
  }

  public ObservationDetailDao getObservationDetailDao() {
    return this.observationDetailDao;
  }

  public ObservationPlaceDao getObservationPlaceDao() {
    return this.observationPlaceDao;
  }

  public PlaceDao getPlaceDao() {
    return this.placeDao;
  }

  public PolygonDao getPolygonDao() {
    return this.polygonDao;
  }

  public ProjectDao getProjectDao() {
    return this.projectDao;
  }

  public SiteDao getSiteDao() {
    return this.siteDao;
  }

  public SpecieDao getSpecieDao() {
    return this.specieDao;
  }

  public SpeciesKeywordsDao getSpeciesKeywordsDao() {
    return this.speciesKeywordsDao;
  }

  public StatsDao getStatsDao() {
    return this.statsDao;
  }

  public TaxoGroupDao getTaxoGroupDao() {
    return this.taxoGroupDao;
  }

  public TaxoWebsiteDao getTaxoWebsiteDao() {
    return this.taxoWebsiteDao;
  }

  public WebsiteDao getWebsiteDao() {
    return this.websiteDao;
  }
}
