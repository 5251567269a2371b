/*
 * Moves Keywords objects between the mb_keywords table and Java for greenDAO's AbstractDao: it
 * binds the three fields into statements on write and reads them back from a cursor on load.
 * Column positions 0, 1 and 2 are shared by Properties, createTable, the bind indices 1 to 3 and
 * the cursor offsets. Unlike FormDao, it neither stores the session nor overrides attachEntity, so
 * nothing here passes a session to Keywords entities.
 */
package ch.drareren.naturalist.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "mb_keywords".
*/
public class KeywordsDao extends AbstractDao<Keywords, Long> {

    public static final String TABLENAME = "mb_keywords";

    /**
     * Properties of entity Keywords.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Langu = new Property(1, String.class, "langu", false, "LANGU");
        public final static Property Keyword = new Property(2, String.class, "keyword", false, "KEYWORD");
    };

    public KeywordsDao(DaoConfig config) {
        super(config);
    }
    
    public KeywordsDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Every column is nullable TEXT except _id, the INTEGER PRIMARY KEY that stands for the
        // rowid.
        db.execSQL("CREATE TABLE " + constraint + "'mb_keywords' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'LANGU' TEXT," + // 1: langu
                "'KEYWORD' TEXT);"); // 2: keyword
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'mb_keywords'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    public void bindValues(SQLiteStatement stmt, Keywords entity) {
        // The statement keeps its earlier bindings, so without this a null langu or keyword would
        // repeat the last bound value instead of being stored as NULL.
        stmt.clearBindings();
 
        // Leaving a null id unbound lets SQLite pick the rowid, which updateKeyAfterInsert copies
        // back.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String langu = entity.getLangu();
        if (langu != null) {
            stmt.bindString(2, langu);
        }
 
        String keyword = entity.getKeyword();
        if (keyword != null) {
            stmt.bindString(3, keyword);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Keywords readEntity(Cursor cursor, int offset) {
        // With offset 2, id comes from column 2, langu from 3 and keyword from 4; NULL columns
        // become null fields.
        Keywords entity = new Keywords( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // langu
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2) // keyword
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Keywords entity, int offset) {
        // Refills an existing instance, resetting a field to null where the row has NULL.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setLangu(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setKeyword(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
     }
    
    /** @inheritdoc */
    @Override
    public Long updateKeyAfterInsert(Keywords entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Keywords entity) {
        // A null entity, or one not yet inserted, gives null.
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
