/*
 * Maps Module objects to and from the mb_module table for greenDAO's AbstractDao, and resolves an
 * observation's modules by id_observation. The four columns appear in the same order in the
 * Properties ordinals, the CREATE TABLE statement, the bindValues indexes and the readEntity
 * offsets, and must change together. The session passed to the two-argument constructor is handed
 * to each attached entity, enabling Module.delete() and update(). The lookup query is built once
 * under a lock, cached, and copied per thread for each call.
 */
package ch.drareren.naturalist.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.List;

/** 
 * DAO for table "mb_module".
*/
public class ModuleDao extends AbstractDao<Module, Long> {

    public static final String TABLENAME = "mb_module";

    /**
     * Properties of entity Module.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Module_name = new Property(1, String.class, "module_name", false, "MODULE_NAME");
        public final static Property Json = new Property(2, String.class, "json", false, "JSON");
        /**
         * long.class matches the primitive field and the NOT NULL column.
         */
        public final static Property Id_observation = new Property(3, long.class, "id_observation", false, "ID_OBSERVATION");
    };

    /**
     * Null when the one-argument constructor is used. Attached modules then stay without a DAO and
     * their delete() and update() throw.
     */
    private DaoSession daoSession;

    /**
     * Built lazily on the first lookup and shared by all later ones.
     */
    private Query<Module> observation_ModuleQuery;

    public ModuleDao(DaoConfig config) {
        super(config);
    }
    
    public ModuleDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // JSON is plain TEXT; this DAO stores and returns the string as given, without parsing it.
        db.execSQL("CREATE TABLE " + constraint + "'mb_module' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'MODULE_NAME' TEXT," + // 1: module_name
                "'JSON' TEXT," + // 2: json
                "'ID_OBSERVATION' INTEGER NOT NULL );"); // 3: id_observation
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'mb_module'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    public void bindValues(SQLiteStatement stmt, Module entity) {
        // Resets parameters to NULL so skipped null fields are stored as NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String module_name = entity.getModule_name();
        if (module_name != null) {
            stmt.bindString(2, module_name);
        }
 
        String json = entity.getJson();
        if (json != null) {
            stmt.bindString(3, json);
        }
        // Bound unconditionally; a primitive long cannot be null, so an unset value is stored as
        // 0.
        stmt.bindLong(4, entity.getId_observation());
    }

    @Override
    public void attachEntity(Module entity) {
        // The base attach runs first, then the entity receives the session that gives it a
        // ModuleDao.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Module readEntity(Cursor cursor, int offset) {
        // Reads offset+0 through offset+3. id_observation has no null check because its column is
        // NOT NULL.
        Module entity = new Module( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // module_name
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // json
            cursor.getLong(offset + 3) // id_observation
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Module entity, int offset) {
        // Overwrites all four fields of the given instance, including the id.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setModule_name(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setJson(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setId_observation(cursor.getLong(offset + 3));
     }
    
    /** @inheritdoc */
    @Override
    public Long updateKeyAfterInsert(Module entity, long rowId) {
        // Copies the assigned row id into the entity, which Module.update() and delete() then rely
        // on to find the row.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Module entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    public boolean isEntityUpdateable() {
        return true;
    }
    
    /** Internal query to resolve the "Module" to-many relationship of Observation. */
    public List<Module> _queryObservation_Module(long id_observation) {
        // Synchronized only for the one-time build, so concurrent first calls cannot create two
        // queries.
        synchronized (this) {
            if (observation_ModuleQuery == null) {
                QueryBuilder<Module> queryBuilder = queryBuilder();
                // eq(null) leaves parameter 0 as a placeholder, filled per call below.
                queryBuilder.where(Properties.Id_observation.eq(null));
                observation_ModuleQuery = queryBuilder.build();
            }
        }
        // Each thread works on its own copy, so setParameter here cannot change another thread's
        // pending query.
        Query<Module> query = observation_ModuleQuery.forCurrentThread();
        query.setParameter(0, id_observation);
        // Example: _queryObservation_Module(3) lists all modules with ID_OBSERVATION 3, or an
        // empty list if there are none.
        return query.list();
    }

}
