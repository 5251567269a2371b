/*
 * Maps TaxoGroup objects to mb_taxo_group through the greenDAO AbstractDao hooks. Only id and name
 * appear in Properties, createTable, bindValues and readEntity, so the entity's sequence field is
 * never written to or read from the table. Property ordinals must match the column order, the
 * 1-based bind indexes and the cursor offsets.
 */
package ch.drareren.naturalist.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "mb_taxo_group".
*/
public class TaxoGroupDao extends AbstractDao<TaxoGroup, Long> {

    public static final String TABLENAME = "mb_taxo_group";

    /**
     * Properties of entity TaxoGroup.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Name = new Property(1, String.class, "name", false, "NAME");
    };

    public TaxoGroupDao(DaoConfig config) {
        super(config);
    }
    
    public TaxoGroupDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // NAME has no unique or not-null constraint, so two groups may share a name and a group
        // may have none.
        db.execSQL("CREATE TABLE " + constraint + "'mb_taxo_group' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'NAME' TEXT);"); // 1: name
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'mb_taxo_group'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    public void bindValues(SQLiteStatement stmt, TaxoGroup entity) {
        // Resetting both parameters means a null name is written as NULL and not as the previous
        // group's name.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String name = entity.getName();
        if (name != null) {
            // Parameter 2 is the Name property's ordinal 1 plus one.
            stmt.bindString(2, name);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public TaxoGroup readEntity(Cursor cursor, int offset) {
        // Uses the two-argument constructor, so a group loaded here always starts with sequence 0.
        TaxoGroup entity = new TaxoGroup( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1) // name
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, TaxoGroup entity, int offset) {
        // Overwrites id and name only, so a sequence already set on this entity is kept.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
     }
    
    /** @inheritdoc */
    @Override
    public Long updateKeyAfterInsert(TaxoGroup entity, long rowId) {
        // The new row's rowid becomes id, so the group holds its key after insert.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(TaxoGroup entity) {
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
        return true;
    }
    
}
