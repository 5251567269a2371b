/*
 * Maps ObservationPlace objects to and from the mb_observation_place SQLite table for the greenDAO
 * AbstractDao base, which calls these methods when it inserts, updates and loads rows. The
 * Properties indices, the CREATE TABLE column order, the 1-based parameters in bindValues and the
 * cursor offsets in readEntity must agree: column n is bound at parameter n+1 and read at
 * offset+n. createTable must run before any insert or query.
 */
package ch.drareren.naturalist.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "mb_observation_place".
*/
public class ObservationPlaceDao extends AbstractDao<ObservationPlace, Long> {

    public static final String TABLENAME = "mb_observation_place";

    /**
     * Properties of entity ObservationPlace.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Index 0 and the primary-key flag make this the column that readKey, getKey and
         * updateKeyAfterInsert work with.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Id_unique_mobile = new Property(1, String.class, "id_unique_mobile", false, "ID_UNIQUE_MOBILE");
        public final static Property Id_observation = new Property(2, long.class, "id_observation", false, "ID_OBSERVATION");
    };

    public ObservationPlaceDao(DaoConfig config) {
        super(config);
    }
    
    public ObservationPlaceDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS, so running it on
        // a database that already has the table does nothing instead of failing.
        db.execSQL("CREATE TABLE " + constraint + "'mb_observation_place' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'ID_UNIQUE_MOBILE' TEXT," + // 1: id_unique_mobile
                "'ID_OBSERVATION' INTEGER NOT NULL );"); // 2: id_observation
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'mb_observation_place'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    public void bindValues(SQLiteStatement stmt, ObservationPlace entity) {
        // Resets every parameter to NULL first, so a null field leaves its column NULL instead of
        // keeping a value bound earlier on a reused statement.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id leaves parameter 1 NULL, and SQLite then assigns a new rowid to the INTEGER
        // PRIMARY KEY column.
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String id_unique_mobile = entity.getId_unique_mobile();
        if (id_unique_mobile != null) {
            stmt.bindString(2, id_unique_mobile);
        }
        // Bound without a null check because the field is primitive and the column is NOT NULL.
        stmt.bindLong(3, entity.getId_observation());
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public ObservationPlace readEntity(Cursor cursor, int offset) {
        // Reads columns offset, offset+1 and offset+2; with offset 4 the observation number comes
        // from column 6. Only the observation column is read without an isNull check, since it is
        // NOT NULL.
        ObservationPlace entity = new ObservationPlace( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // id_unique_mobile
            cursor.getLong(offset + 2) // id_observation
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, ObservationPlace entity, int offset) {
        // Refills an existing object in place from the same column positions the constructing
        // readEntity uses.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setId_unique_mobile(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setId_observation(cursor.getLong(offset + 2));
     }
    
    /** @inheritdoc */
    @Override
    public Long updateKeyAfterInsert(ObservationPlace entity, long rowId) {
        // Writes the rowid from the insert back into the object, so a later update or delete
        // addresses the same row.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(ObservationPlace entity) {
        // A null entity yields a null key instead of throwing.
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
    
}
