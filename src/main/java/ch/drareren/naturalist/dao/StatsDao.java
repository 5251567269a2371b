/*
 * Maps Stats objects to mb_stats, a table whose only column is the _id key, through the greenDAO
 * AbstractDao hooks. A row therefore stores nothing but its own key, and inserting a Stats with a
 * null id simply adds a row with the next rowid.
 */
package ch.drareren.naturalist.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "mb_stats".
*/
public class StatsDao extends AbstractDao<Stats, Long> {

    public static final String TABLENAME = "mb_stats";

    /**
     * Properties of entity Stats.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
    };

    public StatsDao(DaoConfig config) {
        super(config);
    }
    
    public StatsDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // The single column is INTEGER PRIMARY KEY, an alias of SQLite's rowid, so the key is
        // chosen by SQLite whenever it is inserted as NULL.
        db.execSQL("CREATE TABLE " + constraint + "'mb_stats' (" + //
                "'_id' INTEGER PRIMARY KEY );"); // 0: id
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'mb_stats'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    public void bindValues(SQLiteStatement stmt, Stats entity) {
        // With only one parameter, clearing leaves it NULL when id is null, which asks for a new
        // rowid instead of reusing the previous binding.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the whole entity here, read at offset + 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Stats readEntity(Cursor cursor, int offset) {
        // A NULL key column gives a Stats whose id is null.
        Stats entity = new Stats( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0) // id
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Stats entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
     }
    
    /** @inheritdoc */
    @Override
    public Long updateKeyAfterInsert(Stats entity, long rowId) {
        // Stores the rowid of the new row as id; for this table that is all the data a row has.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Stats entity) {
        // A null entity gives a null key.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    public boolean isEntityUpdateable() {
        // Returning true allows updates, though the only column is the key itself.
        return true;
    }
    
}
