/*
 * greenDAO data access object that stores FieldProtocol entities in four columns. Properties,
 * createTable, bindValues and readEntity all use the same column order. Unlike FamilyDao, it keeps
 * no session and does not override attachEntity, since FieldProtocol has no session hook.
 */
package ch.drareren.naturalist.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "mb_field_protocol".
*/
public class FieldProtocolDao extends AbstractDao<FieldProtocol, Long> {

    public static final String TABLENAME = "mb_field_protocol";

    /**
     * Properties of entity FieldProtocol.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * Declared as Integer rather than int, so a missing website id is stored and read back as
         * NULL.
         */
        public final static Property Id_website = new Property(1, Integer.class, "id_website", false, "ID_WEBSITE");
        public final static Property Protocol_name = new Property(2, String.class, "protocol_name", false, "PROTOCOL_NAME");
        public final static Property Json_data = new Property(3, String.class, "json_data", false, "JSON_DATA");
    };

    public FieldProtocolDao(DaoConfig config) {
        super(config);
    }
    
    public FieldProtocolDao(DaoConfig config, DaoSession daoSession) {
        // The session is passed to the base class but not kept here.
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // No column besides _id carries a constraint, so rows with any value missing are accepted.
        db.execSQL("CREATE TABLE " + constraint + "'mb_field_protocol' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'ID_WEBSITE' INTEGER," + // 1: id_website
                "'PROTOCOL_NAME' TEXT," + // 2: protocol_name
                "'JSON_DATA' TEXT);"); // 3: json_data
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'mb_field_protocol'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    public void bindValues(SQLiteStatement stmt, FieldProtocol entity) {
        // Each field is bound only when it is non-null, at indexes 1 to 4 in the CREATE order.
        // Clearing first keeps a previous row's value out of a skipped index.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Integer id_website = entity.getId_website();
        if (id_website != null) {
            stmt.bindLong(2, id_website);
        }
 
        String protocol_name = entity.getProtocol_name();
        if (protocol_name != null) {
            stmt.bindString(3, protocol_name);
        }
 
        String json_data = entity.getJson_data();
        if (json_data != null) {
            stmt.bindString(4, json_data);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads the key from the first of this entity's columns; a NULL _id gives a null key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public FieldProtocol readEntity(Cursor cursor, int offset) {
        // Reads columns offset + 0 to offset + 3 in table order. Each isNull check keeps SQL NULL
        // as Java null rather than 0 or a string.
        FieldProtocol entity = new FieldProtocol( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1), // id_website
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // protocol_name
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3) // json_data
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, FieldProtocol entity, int offset) {
        // Fills an existing entity in place with the same mapping, for refresh and reuse.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setId_website(cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1));
        entity.setProtocol_name(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setJson_data(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
     }
    
    /** @inheritdoc */
    @Override
    public Long updateKeyAfterInsert(FieldProtocol entity, long rowId) {
        // Writes the row id of the insert back into the entity and returns it as the key.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(FieldProtocol entity) {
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
        // Returning true lets greenDAO update rows of this table, not only insert and delete them.
        return true;
    }
    
}
