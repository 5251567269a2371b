/*
 * Maps TaxoWebsite objects to mb_taxo_website through the greenDAO AbstractDao hooks; each row
 * links a taxo group id with a website id and a deletion flag. SQLite has no boolean type, so
 * bindValues writes the Boolean is_deleted as 1 or 0 into an INTEGER column and readEntity turns
 * the number back into a Boolean. Property ordinals, the createTable column order, the 1-based
 * bind indexes and the cursor offsets must all stay aligned.
 */
package ch.drareren.naturalist.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "mb_taxo_website".
*/
public class TaxoWebsiteDao extends AbstractDao<TaxoWebsite, Long> {

    public static final String TABLENAME = "mb_taxo_website";

    /**
     * Properties of entity TaxoWebsite.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Id_taxo_group = new Property(1, Long.class, "id_taxo_group", false, "ID_TAXO_GROUP");
        public final static Property Id_website = new Property(2, Long.class, "id_website", false, "ID_WEBSITE");
        public final static Property Is_deleted = new Property(3, Boolean.class, "is_deleted", false, "IS_DELETED");
    };

    public TaxoWebsiteDao(DaoConfig config) {
        super(config);
    }
    
    public TaxoWebsiteDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Nothing in the schema limits IS_DELETED to 0 and 1 or forbids NULL, and no constraint
        // ties ID_TAXO_GROUP or ID_WEBSITE to other tables.
        db.execSQL("CREATE TABLE " + constraint + "'mb_taxo_website' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'ID_TAXO_GROUP' INTEGER," + // 1: id_taxo_group
                "'ID_WEBSITE' INTEGER," + // 2: id_website
                "'IS_DELETED' INTEGER);"); // 3: is_deleted
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'mb_taxo_website'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    public void bindValues(SQLiteStatement stmt, TaxoWebsite entity) {
        // Resetting all four parameters means any null field, including a null is_deleted, is
        // written as NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Long id_taxo_group = entity.getId_taxo_group();
        if (id_taxo_group != null) {
            stmt.bindLong(2, id_taxo_group);
        }
 
        Long id_website = entity.getId_website();
        if (id_website != null) {
            stmt.bindLong(3, id_website);
        }
 
        Boolean is_deleted = entity.getIs_deleted();
        if (is_deleted != null) {
            // True binds 1 and false binds 0, so a row flagged as deleted stores IS_DELETED = 1.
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
    public TaxoWebsite readEntity(Cursor cursor, int offset) {
        // The flag is read with getShort and compared with 0, so 1 gives true, 0 gives false, any
        // other nonzero number such as 2 also gives true, and NULL stays null.
        TaxoWebsite entity = new TaxoWebsite( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // id_taxo_group
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2), // id_website
            cursor.isNull(offset + 3) ? null : cursor.getShort(offset + 3) != 0 // is_deleted
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, TaxoWebsite entity, int offset) {
        // Applies the same mapping as above to an existing entity, overwriting all four fields.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setId_taxo_group(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setId_website(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        entity.setIs_deleted(cursor.isNull(offset + 3) ? null : cursor.getShort(offset + 3) != 0);
     }
    
    /** @inheritdoc */
    @Override
    public Long updateKeyAfterInsert(TaxoWebsite entity, long rowId) {
        // The rowid of the new row becomes id, so the link holds its key after insert.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(TaxoWebsite entity) {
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
        // Returning true allows a loaded link, for example a changed is_deleted flag, to be
        // written back with an update.
        return true;
    }
    
}
