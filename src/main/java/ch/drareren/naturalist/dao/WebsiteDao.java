/*
 * Maps Website objects to the mb_website SQLite table for the greenDAO runtime. The static
 * createTable and dropTable manage the schema. The overridden hooks convert between a row and an
 * entity: bindValues fills insert and update statements, readEntity and readKey read cursor
 * columns from a given offset, and updateKeyAfterInsert writes the new row id back. Column
 * positions 0, 1 and 2 must agree in the Properties list, the CREATE statement, the bind indexes
 * (which start at 1) and the cursor offsets.
 */
package ch.drareren.naturalist.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "mb_website".
*/
public class WebsiteDao extends AbstractDao<Website, Long> {

    public static final String TABLENAME = "mb_website";

    /**
     * Properties of entity Website.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Only Id is the primary key. Its column is named _id, while the other columns use
         * upper-case names.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Website_url = new Property(1, String.class, "website_url", false, "WEBSITE_URL");
        public final static Property Country = new Property(2, String.class, "country", false, "COUNTRY");
    };

    public WebsiteDao(DaoConfig config) {
        super(config);
    }
    
    public WebsiteDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS 'mb_website'
        // (...), so a repeated call does nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'mb_website' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'WEBSITE_URL' TEXT," + // 1: website_url
                "'COUNTRY' TEXT);"); // 2: country
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'mb_website'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    public void bindValues(SQLiteStatement stmt, Website entity) {
        // The statement is reused, so the old bindings are cleared first. A null field then skips
        // its bind, and its slot goes in as NULL rather than as the previous entity's value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id leaves parameter 1 unbound, so SQLite chooses the INTEGER PRIMARY KEY itself
        // on insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String website_url = entity.getWebsite_url();
        if (website_url != null) {
            stmt.bindString(2, website_url);
        }
 
        String country = entity.getCountry();
        if (country != null) {
            stmt.bindString(3, country);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is the cursor index of this entity's first column, so the same reader works when
        // the columns do not start at 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Website readEntity(Cursor cursor, int offset) {
        Website entity = new Website( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // website_url
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2) // country
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Website entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setWebsite_url(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setCountry(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
     }
    
    /** @inheritdoc */
    @Override
    public Long updateKeyAfterInsert(Website entity, long rowId) {
        // Receives the row id returned by the insert. Because _id is the INTEGER PRIMARY KEY, that
        // row id is the key.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Website entity) {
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
