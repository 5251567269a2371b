/*
 * Maps MbConfig objects to and from the mb_config SQLite table for greenDAO's AbstractDao. Four
 * places describe the same four columns in the same order: the Properties ordinals, the CREATE
 * TABLE column order, the 1-based indexes in bindValues and the cursor offsets in readEntity.
 * Adding or moving a column means changing all four together. A null field is left unbound and
 * stored as SQL NULL, and a NULL column comes back as a null field.
 */
package ch.drareren.naturalist.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "mb_config".
*/
public class MbConfigDao extends AbstractDao<MbConfig, Long> {

    public static final String TABLENAME = "mb_config";

    /**
     * Properties of entity MbConfig.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The ordinal is the column's position and must equal the bindValues index minus one and
         * the readEntity offset. Only Id is the primary key, stored as _id.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Code = new Property(1, String.class, "code", false, "CODE");
        public final static Property Json_value = new Property(2, String.class, "json_value", false, "JSON_VALUE");
        public final static Property Is_deleted = new Property(3, Boolean.class, "is_deleted", false, "IS_DELETED");
    };

    public MbConfigDao(DaoConfig config) {
        super(config);
    }
    
    public MbConfigDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true, the statement does nothing on an existing table instead of
        // failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // is_deleted has no boolean type in SQLite, so it is stored as INTEGER 1 or 0.
        db.execSQL("CREATE TABLE " + constraint + "'mb_config' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'CODE' TEXT," + // 1: code
                "'JSON_VALUE' TEXT," + // 2: json_value
                "'IS_DELETED' INTEGER);"); // 3: is_deleted
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'mb_config'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    public void bindValues(SQLiteStatement stmt, MbConfig entity) {
        // Clearing first resets every parameter to NULL. A field skipped below because it is null
        // therefore never keeps a value from the statement's previous use.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String code = entity.getCode();
        if (code != null) {
            stmt.bindString(2, code);
        }
 
        String json_value = entity.getJson_value();
        if (json_value != null) {
            stmt.bindString(3, json_value);
        }
 
        Boolean is_deleted = entity.getIs_deleted();
        if (is_deleted != null) {
            // true binds 1 and false binds 0. readEntity turns any non-zero value back into true.
            stmt.bindLong(4, is_deleted ? 1L: 0L);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public MbConfig readEntity(Cursor cursor, int offset) {
        // Columns are read at offset+0 through offset+3 in Properties order. Example: with offset
        // 0 and a row whose IS_DELETED is 1, is_deleted becomes true; a NULL there becomes null.
        MbConfig entity = new MbConfig( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // code
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // json_value
            cursor.isNull(offset + 3) ? null : cursor.getShort(offset + 3) != 0 // is_deleted
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, MbConfig entity, int offset) {
        // Fills an existing instance in place with the same column rules, overwriting every field
        // including the id.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setCode(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setJson_value(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setIs_deleted(cursor.isNull(offset + 3) ? null : cursor.getShort(offset + 3) != 0);
     }
    
    /** @inheritdoc */
    @Override
    public Long updateKeyAfterInsert(MbConfig entity, long rowId) {
        // The entity takes the row id SQLite assigned, so a later update or delete through this
        // DAO finds the row.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(MbConfig entity) {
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
