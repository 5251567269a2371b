/*
 * Maps Polygon objects, which carry only a row key, to the one-column mb_polygon table for
 * greenDAO's AbstractDao. Inserting a Polygon with a null id creates a row whose key SQLite
 * assigns and updateKeyAfterInsert copies back into the object. createTable must run before any
 * insert or query.
 */
package ch.drareren.naturalist.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "mb_polygon".
*/
public class PolygonDao extends AbstractDao<Polygon, Long> {

    public static final String TABLENAME = "mb_polygon";

    /**
     * Properties of entity Polygon.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
    };

    public PolygonDao(DaoConfig config) {
        super(config);
    }
    
    public PolygonDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // The table has only the INTEGER PRIMARY KEY column; IF NOT EXISTS is added when
        // ifNotExists is true, so a second call does not fail.
        db.execSQL("CREATE TABLE " + constraint + "'mb_polygon' (" + //
                "'_id' INTEGER PRIMARY KEY );"); // 0: id
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'mb_polygon'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    public void bindValues(SQLiteStatement stmt, Polygon entity) {
        // Clearing leaves parameter 1 NULL when the id is null, so a reused statement does not
        // reinsert an earlier key.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Polygon readEntity(Cursor cursor, int offset) {
        // Reads the key at offset; e.g. with offset 0 the id is column 0, and a NULL there gives a
        // Polygon with a null id.
        Polygon entity = new Polygon( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0) // id
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Polygon entity, int offset) {
        // Refills the caller's object with the key at offset instead of creating a new one.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
     }
    
    /** @inheritdoc */
    @Override
    public Long updateKeyAfterInsert(Polygon entity, long rowId) {
        // Writes the rowid chosen by SQLite into the object so it matches its stored row.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Polygon entity) {
        // A null entity and an entity not yet inserted both give a null key.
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
