/*
 * Maps Site objects to and from the mb_site SQLite table through the greenDAO AbstractDao hooks,
 * which the base class calls during inserts, updates and queries. Each Properties entry fixes a
 * column ordinal, and three places must agree with it: the column order in createTable, the
 * 1-based statement index in bindValues (ordinal + 1), and the cursor index in readEntity (offset
 * + ordinal). createTable must have run before the DAO is used.
 */
package ch.drareren.naturalist.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "mb_site".
*/
public class SiteDao extends AbstractDao<Site, Long> {

    public static final String TABLENAME = "mb_site";

    /**
     * Properties of entity Site.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinal 0 with the primary-key flag set is the key, stored in column _id; every other
         * property uses its field name in upper case as the column name.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Id_universal = new Property(1, String.class, "id_universal", false, "ID_UNIVERSAL");
        public final static Property Id_website = new Property(2, Integer.class, "id_website", false, "ID_WEBSITE");
        public final static Property Protocol_name = new Property(3, String.class, "protocol_name", false, "PROTOCOL_NAME");
        public final static Property Square_number = new Property(4, String.class, "square_number", false, "SQUARE_NUMBER");
        public final static Property Ref_place = new Property(5, String.class, "ref_place", false, "REF_PLACE");
        public final static Property Local_site_code = new Property(6, String.class, "local_site_code", false, "LOCAL_SITE_CODE");
        public final static Property Json_data = new Property(7, String.class, "json_data", false, "JSON_DATA");
    };

    public SiteDao(DaoConfig config) {
        super(config);
    }
    
    public SiteDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS 'mb_site' (...),
        // so repeating the call keeps existing rows; with false, an existing table makes execSQL
        // throw.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // _id INTEGER PRIMARY KEY makes the key an alias of SQLite's rowid, so an insert with a
        // NULL key gets the next free id.
        db.execSQL("CREATE TABLE " + constraint + "'mb_site' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'ID_UNIVERSAL' TEXT," + // 1: id_universal
                "'ID_WEBSITE' INTEGER," + // 2: id_website
                "'PROTOCOL_NAME' TEXT," + // 3: protocol_name
                "'SQUARE_NUMBER' TEXT," + // 4: square_number
                "'REF_PLACE' TEXT," + // 5: ref_place
                "'LOCAL_SITE_CODE' TEXT," + // 6: local_site_code
                "'JSON_DATA' TEXT);"); // 7: json_data
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, dropping a table that is not there makes execSQL throw; either way
        // every stored site is lost.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'mb_site'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    public void bindValues(SQLiteStatement stmt, Site entity) {
        // Clearing first resets every parameter to NULL, so a null field skipped below is stored
        // as NULL and not as a value left over from the previous entity bound to this reused
        // statement.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // Index 1 is ordinal 0 plus one because SQLite parameters count from 1; a null id
            // leaves the key NULL so the row gets a new rowid.
            stmt.bindLong(1, id);
        }
 
        String id_universal = entity.getId_universal();
        if (id_universal != null) {
            stmt.bindString(2, id_universal);
        }
 
        Integer id_website = entity.getId_website();
        if (id_website != null) {
            stmt.bindLong(3, id_website);
        }
 
        String protocol_name = entity.getProtocol_name();
        if (protocol_name != null) {
            stmt.bindString(4, protocol_name);
        }
 
        String square_number = entity.getSquare_number();
        if (square_number != null) {
            stmt.bindString(5, square_number);
        }
 
        String ref_place = entity.getRef_place();
        if (ref_place != null) {
            stmt.bindString(6, ref_place);
        }
 
        String local_site_code = entity.getLocal_site_code();
        if (local_site_code != null) {
            stmt.bindString(7, local_site_code);
        }
 
        String json_data = entity.getJson_data();
        if (json_data != null) {
            stmt.bindString(8, json_data);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns begin in the cursor, so with offset 3 (three
        // columns of another table first) the key is read from column 3.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Site readEntity(Cursor cursor, int offset) {
        // Each isNull check keeps SQL NULL as Java null, where getLong or getInt alone could yield
        // 0.
        Site entity = new Site( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // id_universal
            cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2), // id_website
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // protocol_name
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // square_number
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // ref_place
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // local_site_code
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7) // json_data
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Site entity, int offset) {
        // Refills an existing Site in place, overwriting all eight fields, including setting null
        // where the column is NULL.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setId_universal(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setId_website(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
        entity.setProtocol_name(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setSquare_number(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setRef_place(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setLocal_site_code(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setJson_data(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
     }
    
    /** @inheritdoc */
    @Override
    public Long updateKeyAfterInsert(Site entity, long rowId) {
        // The rowid reported for the insert becomes the entity's id; because _id aliases rowid, it
        // is also the stored key.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Site entity) {
        // A null entity gives a null key rather than a NullPointerException.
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
